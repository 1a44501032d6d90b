/*
 * Converts seller data between server JSON, the Seller model and SharedPreferences.
 * sellersFromJson builds the seller list with colors, modulesFromJson builds the separate module
 * options that a caller attaches with setModules, and saveToPreferences with loadFromPreferences
 * store and restore one seller. Currency travels as lowercase codes from the server but as enum
 * names in preferences.
 */
package com.dorlanex.myshelf.sellers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.data.SellerServiceStore.SellerKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellerMapper {
    /**
     * Matching is exact and case-sensitive: "rub" and "usd" map to enum values, while "RUB" or any
     * other text is logged and returns null, as does null input.
     */
    private static Seller.Currency parseCurrency(String currency) {
        Seller.Currency parsedCurrency = null;

        if (currency != null) {
            switch (currency) {
                case "rub":
                    parsedCurrency = Seller.Currency.RUB;
                    break;
                case "usd":
                    parsedCurrency = Seller.Currency.USD;
                    break;
                default:
                    Log.e("SellerMapper", "Currency received from server is not supported!");
            }
        }

        return parsedCurrency;
    }

    /**
     * All seven widget flags are required; a missing or non-boolean one throws and the catch
     * returns null for the whole options object, as does a null json.
     */
    public static Seller.ModuleOptions modulesFromJson(JSONObject json) {
        Seller.ModuleOptions moduleOptions = null;

        if (json != null) {
            try {
                JSONObject enabledData = json.getJSONObject("data");
                Seller.ModuleOptions parsedOptions = new Seller.ModuleOptions();

                parsedOptions.discounts = enabledData.getBoolean("widget_activity");
                parsedOptions.shops = enabledData.getBoolean("widget_warehouse");
                parsedOptions.purchases = enabledData.getBoolean("widget_mypurchases");
                parsedOptions.catalog = enabledData.getBoolean("widget_items");
                parsedOptions.sellAmount = enabledData.getBoolean("widget_sales_amount");
                parsedOptions.points = enabledData.getBoolean("widget_bonus");
                parsedOptions.ecard = enabledData.getBoolean("widget_ecard");

                // The currency is optional: a missing, JSON-null or empty value leaves currency
                // null, and an unknown code also ends as null through parseCurrency.
                String currency = enabledData.optString("preferred_currency");
                if (!enabledData.isNull("preferred_currency") && !currency.isEmpty()) {
                    parsedOptions.currency = parseCurrency(currency);
                }

                moduleOptions = parsedOptions;
            } catch (Exception e) {
                Log.e("SellerMapper", "Error while parsing enabled modules", e);
            }

        }

        return moduleOptions;
    }

    public static ArrayList<Seller> sellersFromJson(Context context, JSONObject json) {
        ArrayList<Seller> sellers = null;
        if (json != null) {
            try {
                // The theme defaults are read once, before the loop, and reused for every seller
                // lacking its own color.
                int defaultPrimaryColor = context.getResources().getColor(R.color.colorPrimary);
                int defaultSecondaryColor = context.getResources().getColor(R.color.colorAccent);
                JSONArray sellersArray = json.getJSONObject("data").getJSONArray("sellers");

                ArrayList<Seller> parsedSellers = new ArrayList<>();
                for (int i = 0; i < sellersArray.length(); ++i) {
                    JSONObject item = sellersArray.getJSONObject(i);

                    Seller seller = new Seller();
                    // Name, instance UID and base URL are required; if any seller lacks one, the
                    // catch drops the whole list and returns null.
                    seller.name = item.getString("name");
                    seller.instanceUid = item.getString("instance_uid");
                    seller.baseUrl = item.getString("base_url");

                    String colorPrimary = item.optString("primary_color");
                    // A missing, JSON-null or empty color falls back to the theme default.
                    if (item.isNull("primary_color") || colorPrimary.isEmpty()) {
                        seller.setColor(Seller.ColorType.PRIMARY, defaultPrimaryColor);
                    } else {
                        seller.setColorFromString(Seller.ColorType.PRIMARY, colorPrimary);
                    }

                    String colorSecondary = item.optString("secondary_color");
                    // Same fallback rule as the primary color, using the accent color.
                    if (item.isNull("secondary_color") || colorSecondary.isEmpty()) {
                        seller.setColor(Seller.ColorType.SECONDARY, defaultSecondaryColor);
                    } else {
                        seller.setColorFromString(Seller.ColorType.SECONDARY, colorSecondary);
                    }

                    // Modules are not set here, so getModules returns null for these sellers until
                    // setModules is called.
                    parsedSellers.add(seller);
                }
                sellers = parsedSellers;
            } catch (Exception e) {
                Log.e("SellerMapper", "Error sellers parsing", e);
            }
        }

        return sellers;
    }

    /**
     * Only fills the editor and does not call apply or commit, so the caller must do that. A null
     * name or baseUrl skips its key, leaving any value stored before; instanceUid is not written
     * at all.
     */
    public static void saveToPreferences(SharedPreferences.Editor editor, Seller seller) {
        if (seller.name != null) {
            editor.putString(SellerKey.NAME.key, seller.name);
        }

        if (seller.baseUrl != null) {
            editor.putString(SellerKey.DOMAIN.key, seller.baseUrl);
        }

        Seller.ModuleOptions modules = seller.getModules();
        // Without modules, no flag or currency key is touched, so earlier stored values remain.
        if (modules != null) {
            editor.putBoolean(SellerKey.FLAG_DISCOUNTS.key, modules.discounts);
            editor.putBoolean(SellerKey.FLAG_SHOPS.key, modules.shops);
            editor.putBoolean(SellerKey.FLAG_PURCHASES.key, modules.purchases);
            editor.putBoolean(SellerKey.FLAG_CATALOG.key, modules.catalog);
            editor.putBoolean(SellerKey.FLAG_ECARD.key, modules.ecard);
            editor.putBoolean(SellerKey.FLAG_SELL_AMOUNT.key, modules.sellAmount);
            editor.putBoolean(SellerKey.FLAG_POINTS.key, modules.points);

            if (modules.currency != null) {
                // Stored as the enum name, e.g. "RUB", which is what Currency.valueOf expects when
                // loading.
                editor.putString(SellerKey.CURRENCY.key, modules.currency.name());
            }
        }

        // Colors are saved as the decimal text of the int, so opaque red 0xFFFF0000 becomes
        // "-65536"; loadFromPreferences reads it back with Integer.parseInt.
        editor.putString(SellerKey.PRIMARY_COLOR.key, String.valueOf(seller.getColor(Seller.ColorType.PRIMARY)));
        editor.putString(SellerKey.SECONDARY_COLOR.key, String.valueOf(seller.getColor(Seller.ColorType.SECONDARY)));

    }

    /**
     * Overwrites name and baseUrl with stored values or null, and always sets a new non-null
     * modules object whose absent flags default to false.
     */
    public static void loadFromPreferences(SharedPreferences preferences, Seller seller) {
        seller.name = preferences.getString(SellerKey.NAME.key, null);
        seller.baseUrl = preferences.getString(SellerKey.DOMAIN.key, null);

        Seller.ModuleOptions modules = new Seller.ModuleOptions();
        modules.discounts = preferences.getBoolean(SellerKey.FLAG_DISCOUNTS.key, false);
        modules.shops = preferences.getBoolean(SellerKey.FLAG_SHOPS.key, false);
        modules.purchases = preferences.getBoolean(SellerKey.FLAG_PURCHASES.key, false);
        modules.catalog = preferences.getBoolean(SellerKey.FLAG_CATALOG.key, false);
        modules.sellAmount = preferences.getBoolean(SellerKey.FLAG_SELL_AMOUNT.key, false);
        modules.points = preferences.getBoolean(SellerKey.FLAG_POINTS.key, false);
        modules.ecard = preferences.getBoolean(SellerKey.FLAG_ECARD.key, false);

        String currencyString = preferences.getString(SellerKey.CURRENCY.key, null);
        if (currencyString != null) {
            try {
                // valueOf needs the exact constant name; an unknown or damaged string is logged
                // and currency stays null.
                modules.currency = Seller.Currency.valueOf(currencyString);
            } catch (IllegalArgumentException e) {
                Log.e("SellerMapper", "Stored currency damaged or not supported!", e);
            }
        }
        seller.setModules(modules);

        String primaryColorString = preferences.getString(SellerKey.PRIMARY_COLOR.key, null);
        // A missing color key leaves the seller's current color unchanged; a non-numeric stored
        // string makes Integer.parseInt throw NumberFormatException, which is not caught here.
        if (primaryColorString != null) {
            seller.setColor(Seller.ColorType.PRIMARY, Integer.parseInt(primaryColorString));
        }

        String secondaryColorString = preferences.getString(SellerKey.SECONDARY_COLOR.key, null);
        if (secondaryColorString != null) {
            seller.setColor(Seller.ColorType.SECONDARY, Integer.parseInt(secondaryColorString));
        }
    }
}
