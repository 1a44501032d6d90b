/*
 * Holds one seller's name, identifiers, base URL, two theme colors and its enabled feature
 * modules. Colors are private and addressed by ColorType through getColor, setColor or
 * setColorFromString; modules stay null until setModules is called. Logo URLs are built from
 * baseUrl.
 */
package com.dorlanex.myshelf.sellers;

import android.util.Log;

import com.dorlanex.myshelf.utils.ColorParser;

public class Seller {

    public enum Currency {
        RUB,
        USD
    }

    public enum ColorType {
        PRIMARY,
        SECONDARY
    }

    /**
     * Feature switches for the seller, plus the preferred currency, which may be null when none is
     * known.
     */
    public static class ModuleOptions {
        public boolean discounts;
        public boolean shops;
        public boolean points;
        public boolean ecard;
        public boolean purchases;
        public boolean sellAmount;
        public boolean catalog;

        public Currency currency;
    }

    public String name;
    public String instanceUid;
    public String baseUrl;
    private int primaryColor;
    private int secondaryColor;
    private ModuleOptions modules;

    public int getColor(ColorType colorType) {
        int color;
        // A null colorType throws NullPointerException at the switch; the default branch is not
        // reached by the two current constants.
        switch (colorType) {
            case PRIMARY:
                color = primaryColor;
                break;
            case SECONDARY:
                color = secondaryColor;
                break;
            default:
                Log.e("ItemSeller", "Such type of color not exist!");
                color = primaryColor;
        }

        return color;
    }

    public ModuleOptions getModules() {
        return modules;
    }

    public void setColor(ColorType colorType, int color) {
        switch (colorType) {
            case PRIMARY:
                primaryColor = color;
                break;
            case SECONDARY:
                secondaryColor = color;
                break;
        }
    }

    public void setColorFromString(ColorType colorType, String color) {
        switch (colorType) {
            case PRIMARY:
                // ColorParser does the string-to-int conversion; its result replaces the stored
                // color as is.
                primaryColor = ColorParser.parseColor(color);
                break;
            case SECONDARY:
                secondaryColor = ColorParser.parseColor(color);
                break;
        }
    }

    public void setModules(ModuleOptions options) {
        modules = options;
    }

    public String getLogoUrl() {
        String logoUrl = baseUrl + "/loyalty/seller/get_logo";

        if (!logoUrl.startsWith("http")) {
            logoUrl = "http://" + logoUrl;
        }

        return logoUrl;
    }

    public String getLogoUrlBig() {
        String logoUrl = baseUrl + "/loyalty/seller/get_logo?size=big";

        if (!logoUrl.startsWith("http")) {
            logoUrl = "http://" + logoUrl;
        }

        return logoUrl;
    }
}
