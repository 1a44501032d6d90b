/*
 * Keeps a per-instance shopping cart in a preferences file named by the instance UID plus
 * "cartStorage". Each key is an offer ID and each value is a float quantity. Every method opens
 * that file itself, so the methods share no state beyond what SharedPreferences caches. addToCart
 * and saveQuantity both hand off to removeCartItem when the resulting quantity is zero or less, so
 * neither of them ever writes a non-positive quantity.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CartStorage {

    /**
     * Returns a copy of every entry, so callers can change the map without touching storage; the
     * values are the Floats written by putFloat.
     */
    public static Map<String, Float> getCart(Context c, String instanceUid) {
        SharedPreferences pref = c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE);
        Map all = pref.getAll();
        if (all == null)
            all = new HashMap();

        return new HashMap<>(all);
    }

    public static boolean removeCartItem(Context c, String instanceUid, String offerId) {
        boolean ret = false;
        SharedPreferences pref = c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE);
        // Reports true only when the offer was present, so the caller can tell a real removal from
        // a no-op.
        if (pref.contains(offerId)) {
            SharedPreferences.Editor edit = pref.edit();

            edit.remove(offerId);
            edit.apply();
            ret = true;
        }

        return ret;
    }

    public static boolean addToCart(Context c, String instanceUid, String offerId, float quantity) {
        boolean ret = false;

        SharedPreferences pref = c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE);
        // Float.MIN_VALUE marks "no entry", so a stored value equal to it would be treated as
        // absent and overwritten rather than added to.
        float old = pref.getFloat(offerId, Float.MIN_VALUE);
        // The sum goes through BigDecimal rounded half-up to four decimal places. For example,
        // stored 1.5 plus 2 gives 3.5. Stored 2 plus -2 gives 0, which removes the item and
        // returns false.
        if (old != Float.MIN_VALUE)
            quantity = new BigDecimal(old).add(new BigDecimal(quantity)).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

        if (quantity > 0) {
            SharedPreferences.Editor edit = pref.edit();

            edit.putFloat(offerId, quantity);
            edit.apply();
            ret = true;
        } else {
            removeCartItem(c, instanceUid, offerId);
        }

        return ret;
    }

    /**
     * Sets the item's quantity, where addToCart adds to it. Zero or less removes the item.
     */
    public static void saveQuantity(Context c, String instanceUid, String offerId, float quantity) {
        if (quantity > 0) {
            c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE).edit().putFloat(offerId, quantity).apply();
        } else {
            removeCartItem(c, instanceUid, offerId);
        }
    }

    /**
     * Counts distinct offers, not the sum of their quantities.
     */
    public static int getCartSize(Context c, String instanceUid) {
        SharedPreferences pref = c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE);
        return pref.getAll().size();
    }

    public static void clearCart(Context c, String instanceUid) {
        SharedPreferences pref = c.getSharedPreferences(instanceUid + "cartStorage", Context.MODE_PRIVATE);
        pref.edit().clear().apply();
    }
}
