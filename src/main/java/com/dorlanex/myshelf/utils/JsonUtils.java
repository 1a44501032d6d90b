/*
 * Helpers for org.json data: copying an array into a list, and reading the success flag and error
 * code from a response object. The two lookups return false or null instead of throwing.
 */
package com.dorlanex.myshelf.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static <T> List<T> toList(JSONArray array) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                // The cast to T is unchecked and erased, so a wrong element type fails only where
                // the caller uses it. Elements whose get throws are logged and skipped.
                result.add((T) array.get(i));
            } catch (JSONException e) {
                Log.e("JsonUtils", "Array contains wrong objects! " + array, e);
            }
        }
        return result;
    }

    public static boolean isSuccess(JSONObject jsonObject) {
        boolean result = false;
        try {
            result = jsonObject.getBoolean("success");
        } catch (Exception e) {}
        return result;
    }

    public static String getErrorCode(JSONObject jsonObject) {
        String result = null;
        try {
            if (!jsonObject.isNull("error_code")) {
                result = jsonObject.getString("error_code");
            }
        } catch (Exception e) {}
        return result;
    }
}
