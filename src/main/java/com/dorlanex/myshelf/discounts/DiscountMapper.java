/*
 * Converts server JSON into Discount objects: discountsFromJson reads the list under
 * data.activities, and discountFullFromJson reads one detailed discount under data plus its
 * warehouses. Both return null for null input or any JSON error, so callers get either a complete
 * result or nothing.
 */
package com.dorlanex.myshelf.discounts;

import android.util.Log;

import com.dorlanex.myshelf.shop.ShopMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountMapper {
    public static ArrayList<Discount> discountsFromJson(JSONObject json) {
        ArrayList<Discount> discounts = null;
        if (json != null) {
            try {
                // A missing or mistyped required key throws here or in the loop, and the catch
                // drops the whole list rather than returning the items parsed so far.
                JSONArray discountsArray = json.getJSONObject("data").getJSONArray("activities");

                ArrayList<Discount> parsedDiscounts = new ArrayList<>();
                for (int i = 0; i < discountsArray.length(); ++i) {
                    JSONObject item = discountsArray.getJSONObject(i);

                    Discount discount = new Discount();

                    discount.discountId = item.getString("id");
                    discount.title = item.getString("title");
                    discount.periodBegin = item.getLong("period_begin");
                    discount.periodEnd = item.getLong("period_end");
                    // isNull is true both for an absent key and for JSON null, so the icon fields
                    // become null in either case instead of throwing.
                    discount.icon = item.isNull("icon") ? null : item.getString("icon");
                    discount.iconColor = item.isNull("icon_color") ? null : item.getString("icon_color");

                    parsedDiscounts.add(discount);
                }
                discounts = parsedDiscounts;
            } catch (JSONException e) {
                Log.e("DiscountMapper", "Error discount parsing", e);
            }
        }

        return discounts;
    }

    public static DiscountFull discountFullFromJson(JSONObject json) {
        DiscountFull discount = null;
        if (json != null) {
            try {
                JSONObject item = json.getJSONObject("data");

                DiscountFull parsedDiscount = new DiscountFull();

                parsedDiscount.discountId = item.getString("id");
                parsedDiscount.title = item.getString("title");
                parsedDiscount.periodBegin = item.getLong("period_begin");
                parsedDiscount.periodEnd = item.getLong("period_end");
                parsedDiscount.icon = item.isNull("icon") ? null : item.getString("icon");
                parsedDiscount.iconColor = item.isNull("icon_color") ? null : item.getString("icon_color");
                parsedDiscount.description = item.getString("description");
                // Warehouses are read from the whole response, not the data object; a null result
                // becomes an empty list, so a parsed discount always has non-null shops.
                parsedDiscount.shops = ShopMapper.parseWarehouses(json);
                if (parsedDiscount.shops == null) {
                    parsedDiscount.shops = new ArrayList<>();
                }
                discount = parsedDiscount;
            } catch (JSONException e) {
                Log.e("DiscountMapper", "Error full discount parsing", e);
            }
        }

        return discount;
    }
}
