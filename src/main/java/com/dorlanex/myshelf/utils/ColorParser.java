/*
 * Turns a color string into an ARGB int. A value like "ff0000" fails the first parse and succeeds
 * as "#ff0000"; anything else is logged and yields white.
 */
package com.dorlanex.myshelf.utils;

import android.graphics.Color;
import android.util.Log;

public class ColorParser {
    public static int parseColor(String color) {
        int value;
        try {
            value = Color.parseColor(color);
        } catch (Exception e) {
            try {
                // если сразу без # - добавляем
                value = Color.parseColor("#" + color);
            } catch (Exception ex) {
                Log.e("KuColorParser", "Exception when parsing color", ex);
                value = Color.WHITE;
            }
        }
        return value;
    }
}
