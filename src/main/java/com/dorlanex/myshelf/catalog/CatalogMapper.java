/*
 * Turns JSON server responses into catalog models. Each parser reads an array or object under the
 * top-level "data" object, builds one model per entry and logs any failure. Most parsers return
 * null when any entry fails, so one malformed item drops the whole list. parseWarehouses instead
 * keeps whatever it parsed before the failure, and parseProduct embeds that list as the product's
 * stock per warehouse. isPositiveQuantity tests whether a quantity string is a positive number.
 */
package com.dorlanex.myshelf.catalog;

import android.util.Log;

import com.dorlanex.myshelf.shop.ShopSettings;
import com.dorlanex.myshelf.utils.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * - Parses catalog server responses
 */
public class CatalogMapper {

    /**
     * Returns null if the response is null or if any category lacks id or name, so one bad entry
     * discards the whole list instead of being skipped.
     */
    public static ArrayList<CatalogCategory> parseCategories(JSONObject server_response) {
        ArrayList<CatalogCategory> res = null;
        try {
            JSONArray cats = server_response.getJSONObject("data").getJSONArray("categories");
            res = new ArrayList<>();

            for (int i = 0; i < cats.length(); ++i) {
                JSONObject cat = cats.getJSONObject(i);

                CatalogCategory data = new CatalogCategory();
                data.id = cat.getString("id");
                data.name = cat.getString("name");
                // isNull is true for both a missing key and a JSON null, so either one leaves
                // parentId null.
                data.parentId = cat.isNull("parent_id") ? null : cat.getString("parent_id");
                data.image = cat.isNull("image") ? null : cat.getString("image");
                res.add(data);
            }
        } catch (Exception e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Error categories parsing", e);
            res = null;
        }
        return res;
    }
    /**
     * Unlike the other parsers, the list is created before the try and is not reset on failure, so
     * the result is never null. A missing warehouses array gives an empty list, and if the third
     * entry lacks price, the list holds the first two.
     */
    public static ArrayList<ShopSettings> parseWarehouses(JSONObject server_response) {
        ArrayList<ShopSettings> res = new ArrayList<>();
        try {
            JSONArray shops = server_response.getJSONObject("data").getJSONArray("warehouses");

            for (int i = 0; i < shops.length(); ++i) {
                JSONObject shop = shops.getJSONObject(i);

                ShopSettings data = new ShopSettings();
                data.id = shop.getString("id");
                // Icon and icon colour are optional; name, price and quantity are required and
                // kept as strings.
                data.imageUrl = shop.isNull("icon") ? null : shop.getString("icon");
                data.color = shop.isNull("icon_color") ? null : shop.getString("icon_color");
                data.name = shop.getString("name");
                data.price = shop.getString("price");
                data.quantity = shop.getString("quantity");
                res.add(data);
            }
        } catch (Exception e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Error catalog shops parsing", e);
        }
        return res;
    }


    /**
     * Price may be absent or JSON null and then stays null; id, name and image are required, and
     * any failure returns null for the whole list.
     */
    public static ArrayList<CatalogItem> parseItems(JSONObject server_response) {
        ArrayList<CatalogItem> res = null;
        try {
            JSONArray prods = server_response.getJSONObject("data").getJSONArray("items");
            res = new ArrayList<>();

            for (int i = 0; i < prods.length(); ++i) {
                JSONObject prod = prods.getJSONObject(i);

                CatalogItem data = new CatalogItem();
                data.id = prod.getString("id");
                data.name = prod.getString("name");
                if (prod.isNull("price"))
                    data.price = null;
                else
                    data.price = prod.getString("price");
                data.image = prod.getString("image");
                res.add(data);
            }
        } catch (Exception e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Error items parsing", e);
            res = null;
        }
        return res;
    }

    /**
     * Product fields are read directly from data, while warehouses come from data.warehouses in
     * the same response. Because that parser never returns null, a parsed product always has a
     * non-null warehouses list, which may be empty.
     */
    public static CatalogProduct parseProduct(JSONObject server_response) {
        CatalogProduct res = null;
        try {
            JSONObject prod = server_response.getJSONObject("data");

            CatalogProduct data = new CatalogProduct();
            data.id = prod.getString("id");
            data.name = prod.getString("name");
            if (prod.isNull("price"))
                data.price = null;
            else
                data.price = prod.getString("price");
            data.image = prod.getString("image");
            data.description = prod.getString("description");
            data.warehouses = parseWarehouses(server_response);
            res = data;
        } catch (Exception e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Error full item parsing", e);
            res = null;
        }
        return res;
    }

    /**
     * Null or empty gives false without logging. Otherwise the string is parsed as a double, so
     * "2.5" gives true, "0" gives false, and "abc" is logged and gives false.
     */
    public static boolean isPositiveQuantity(String quantity) {
        if(quantity == null || quantity.isEmpty())
            return false;
        try {
            double qty = Double.parseDouble(quantity);
            return qty > 0;
        } catch (NumberFormatException e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Quantity value is not double number!", e);
            return false;
        }
    }


    /**
     * - Parses catalog filters, unknown filter types are skipped
     */
    public static ArrayList<CatalogFilter> parseFilters(JSONObject server_response) {
        ArrayList<CatalogFilter> res = null;
        try {
            // Any failure, including a known type that lacks its params, returns null for all
            // filters.
            JSONArray filters = server_response.getJSONObject("data").getJSONArray("filters");
            res = new ArrayList<CatalogFilter>();

            for(int i = 0; i < filters.length(); i++) {
                JSONObject fil = filters.getJSONObject(i);

                String type = fil.getString("type"); // only MULTICHOICE, DROPDOWN, SLIDER
                CatalogFilter filter;
                // The string switch is case-sensitive, so only the lowercase literals below match.
                // Any other type reaches default, where continue skips the entry before its id and
                // name are read.
                switch (type) {
                    case "multichoice":
                        filter = new MultiChoiceFilter();

                        JSONArray choices = fil.getJSONArray("params");
                        ((MultiChoiceFilter) filter).values.addAll(JsonUtils.toList(choices));
                        break;
                    case "dropdown":
                        filter = new DropdownFilter();

                        JSONArray options = fil.getJSONArray("params");
                        ((DropdownFilter) filter).values.addAll(JsonUtils.toList(options));
                        break;
                    case "slider":
                        filter = new SliderFilter();

                        // Slider params is an object whose min and max are stored as strings;
                        // valueStart and valueEnd are left unset here.
                        JSONObject params = fil.getJSONObject("params");
                        ((SliderFilter) filter).min = params.getString("min");
                        ((SliderFilter) filter).max = params.getString("max");
                        break;
                    default:
                        Log.e(CatalogMapper.class.getSimpleName(), "Unknown filter type " + type);
                        continue;
                }
                filter.id = fil.getString("id");
                filter.name = fil.getString("name");
                res.add(filter);
            }
        } catch (Exception e) {
            Log.e(CatalogMapper.class.getSimpleName(), "Error full filter parsing", e);
            res = null;
        }
        return res;
    }

}
