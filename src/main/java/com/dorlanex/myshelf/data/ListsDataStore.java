/*
 * Caches server-provided lists per instance in a preferences file named by the instance UID plus
 * "sellerListsData". Each ListKey names three keys in that file: the list JSON, the time it was
 * saved and an options string. saveList writes all three in one edit and the readers return them
 * separately, so a caller can check getListOptions against its current options and
 * getListAgeMillis against a freshness limit before using getList. The accessors are synchronized
 * on the class so their reads and writes do not interleave. importLegacyLists copies the same keys
 * over from an older file named by the bare instance UID.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListsDataStore {
    /**
     * Each constant carries the three preference keys for one list; the keys must stay unique
     * across constants because all lists share one file.
     */
    public enum ListKey {
        PURCHASES("prefListPurchases", "timestampPurchases", "optionsPurchases"),
        SHOPS("prefListShops", "timestampShops", "optionsShops"),
        DISCOUNTS("prefListDiscounts", "timestampDiscounts", "optionsDiscounts"),
        CATALOG_CATEGORIES("prefListCatalogCategories", "timestampCatalogCategories", "optionsCatalogCategories");

        public final String prefName;
        public final String timestampName;
        public final String optionsName;

        ListKey(String prefName, String timestampName, String optionsName) {
            this.prefName = prefName;
            this.timestampName = timestampName;
            this.optionsName = optionsName;
        }
    }

    public static synchronized JSONObject getList(Context c, String instanceUid, ListKey key) {
        SharedPreferences prefs = c.getSharedPreferences(instanceUid + "sellerListsData", Context.MODE_PRIVATE);
        String str = prefs.getString(key.prefName, null);
        JSONObject list = null;
        // Returns null both when nothing was saved and when the saved text fails to parse, so
        // callers cannot tell the two apart.
        if (str != null) {
            try {
                list = new JSONObject(str);
            } catch (JSONException e) {
                Log.e("ListsData", "Error parsing saved lists", e);
            }
        }
        return list;
    }

    public static synchronized long getListAgeMillis(Context c, String instanceUid, ListKey key) {
        SharedPreferences prefs = c.getSharedPreferences(instanceUid + "sellerListsData", Context.MODE_PRIVATE);
        long t = prefs.getLong(key.timestampName, 0);
        // A missing timestamp reads as 0 and yields Long.MAX_VALUE, so a never-saved list looks
        // older than any limit; a list saved 5000 ms ago returns 5000.
        return t == 0 ? Long.MAX_VALUE : (System.currentTimeMillis() - t);
    }

    public static synchronized String getListOptions(Context c, String instanceUid, ListKey key) {
        SharedPreferences prefs = c.getSharedPreferences(instanceUid + "sellerListsData", Context.MODE_PRIVATE);
        return prefs.getString(key.optionsName, null);
    }

    public static synchronized void saveList(Context c, String instanceUid, ListKey key, JSONObject list, String options) {
        SharedPreferences prefs = c.getSharedPreferences(instanceUid + "sellerListsData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // list must not be null because toString is called on it; options may be null.
        edit.putString(key.prefName, list.toString());
        // The timestamp is taken at save time, and getListAgeMillis measures from it.
        edit.putLong(key.timestampName, System.currentTimeMillis());
        edit.putString(key.optionsName, options);
        edit.apply();
    }

    /**
     * Copy any saved lists data from old storage to the file used for lists
     * data
     */
    public static boolean importLegacyLists(Context c, String instanceUid) {
        boolean ret = false;
        SharedPreferences oldPref = c.getSharedPreferences(instanceUid, Context.MODE_PRIVATE);
        Map<String, ?> all = oldPref.getAll();
        // The old file is only read, never cleared, so calling this again copies the same values
        // again.
        if (!all.isEmpty()) {
            SharedPreferences newPref = c.getSharedPreferences(instanceUid + "sellerListsData", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = newPref.edit();

            for (ListKey key : ListKey.values()) {
                if (all.containsKey(key.prefName)) {
                    // The casts expect the legacy file to hold a String list, a Long timestamp and
                    // a String options value; any other stored type throws ClassCastException.
                    String list = (String)all.get(key.prefName);
                    edit.putString(key.prefName, list);
                    ret = true;
                }
                if (all.containsKey(key.timestampName)) {
                    Long timestamp = (Long) all.get(key.timestampName);
                    edit.putLong(key.timestampName, timestamp);
                    ret = true;
                }
                if (all.containsKey(key.optionsName)) {
                    String options = (String) all.get(key.optionsName);
                    edit.putString(key.optionsName, options);
                    ret = true;
                }
            }
            // Returns true if at least one key of any list was copied.
            edit.apply();
        }

        return ret;
    }
}
