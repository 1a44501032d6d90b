/*
 * Reads and writes single strings in a named preferences file, stored as given with no encryption;
 * getPref returns null when the key is absent.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    static public String getPref(Context c, String key, String prefKey) {
        SharedPreferences pref = c.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public static void putPref(Context c, String key, String value, String prefKey) {
        SharedPreferences pref = c.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // A null value removes the key instead of storing anything.
        pref.edit().putString(key, value).apply();
    }
}
