/*
 * Builds cart items from the server's data.items array and takes each item's quantity from a
 * separate map keyed by item id. It returns null on null input or on any parsing failure.
 */
package com.dorlanex.myshelf.cart;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * - Parses cart server responses
 */
public class CartMapper {

    public static ArrayList<CartItem> parseCartItems(JSONObject server_response, Map<String, Float> cart_quantity_map) {
        if(server_response == null || cart_quantity_map == null)
            return null;
        ArrayList<CartItem> res = null;
        try {
            JSONArray cart_positions = server_response.getJSONObject("data").getJSONArray("items");
            res = new ArrayList<CartItem>();

            for(int i = 0; i < cart_positions.length(); i++) {
                JSONObject pos = cart_positions.getJSONObject(i);
                CartItem item = new CartItem();
                item.id = pos.getString("id");
                item.name = pos.getString("name");
                // Price is optional: a missing key gives an empty string instead of failing the
                // item.
                item.price = pos.optString("price", "");
                item.image = pos.getString("image");
                // The map's Float is unboxed here, so an id that is absent from the map throws,
                // and the catch then makes the whole cart result null.
                item.quantity = cart_quantity_map.get(item.id);
                res.add(item);
            }
        } catch (Exception e) {
            Log.e(CartMapper.class.getSimpleName(), "Error cart parsing", e);
            res = null;
        }
        return res;
    }
}
