/*
 * Builds Google Maps marker options for shop locations, colored by the seller's secondary color,
 * and offers a polling wait for a map that another thread stores in a MapHolder.
 */
package com.dorlanex.myshelf.utils;

import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.shop.ShopLocation;

import java.util.ArrayList;

public class MarkerUtils {
    public static class MapHolder {
        /**
         * volatile makes a map stored by another thread visible to the waitForMap loop.
         */
        public volatile com.google.android.gms.maps.GoogleMap map;
    }

    public static <T extends ShopLocation> MarkerOptions toMarker(T shop, Seller seller) {
        if (shop == null) return null;
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(shop.latitude, shop.longitude));
        options.title(shop.name);

        float[] hsb = new float[3];
        // Only the hue is used, because defaultMarker takes a 0–360 hue: pure red gives 0 and pure
        // blue gives 240, while saturation and brightness are dropped.
        Color.colorToHSV(seller.getColor(Seller.ColorType.SECONDARY), hsb);
        options.icon(BitmapDescriptorFactory.defaultMarker(hsb[0]));
        return options;
    }

    public static <T extends ShopLocation> ArrayList<MarkerOptions> toMarkers(ArrayList<T> shops, Seller seller) {
        if (shops == null) return null;
        ArrayList<MarkerOptions> result = new ArrayList<>();
        for (T s : shops) {
            // A null element gives a null entry, since toMarker returns null for it.
            result.add(toMarker(s, seller));
        }
        return result;
    }

    // Blocks until the map is set, giving up after about 10 seconds
    public static void waitForMap(MapHolder holder) {
        int counter = 0;
        while (holder.map == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
            counter++;
            // The limit is passed only after 201 sleeps of 50 ms.
            if (counter > 200) {
                throw new IllegalStateException("Google Map is null!");
            }
        }
    }
}
