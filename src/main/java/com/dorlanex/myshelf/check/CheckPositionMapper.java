/*
 * Converts a receipt's items object into check positions. parseCheckPositions walks its keys, and
 * parseCheckPosition fills one position from each value. isPositiveDiscount tests whether a
 * discount string is a positive number.
 */
package com.dorlanex.myshelf.check;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * - Parses check positions stored in json format.
 */
public class CheckPositionMapper {

    /**
     * Image is optional and becomes null when it is missing or JSON null. Every other field is
     * required and kept as the server's string, so a missing price makes this method log and
     * return null.
     */
    public static CheckPosition parseCheckPosition(String positionId, JSONObject checkPositionJsonObject) {
        try {
            CheckPosition checkPosition = new CheckPosition();
            // positionId comes from the enclosing key, not from the position's own JSON.
            checkPosition.positionId = positionId;
            checkPosition.itemId = checkPositionJsonObject.getString("item_id");
            checkPosition.itemName = checkPositionJsonObject.getString("item_name");
            checkPosition.image = checkPositionJsonObject.isNull("image") ? null : checkPositionJsonObject.getString("image");
            checkPosition.quantity = checkPositionJsonObject.getString("quantity");
            checkPosition.pricebase = checkPositionJsonObject.getString("pricebase");
            checkPosition.price = checkPositionJsonObject.getString("price");
            checkPosition.discount = checkPositionJsonObject.getString("discount");
            checkPosition.amount = checkPositionJsonObject.getString("amount");
            return checkPosition;
        } catch (Exception e) {
            Log.e(CheckPositionMapper.class.getSimpleName(), "Error while parsing Check Position json object", e);
            return null;
        }
    }

    /**
     * Each key is passed as the position's positionId. A position that fails to parse stays in the
     * list as a null element. The list is null only if iteration fails, for example when a value
     * is not an object or the argument is null.
     */
    public static ArrayList<CheckPosition> parseCheckPositions(JSONObject checkPositionsJsonObject) {
        ArrayList<CheckPosition> checkPositions = null;
        try {
            Iterator<String> positionIds = checkPositionsJsonObject.keys();
            checkPositions = new ArrayList<>();
            while(positionIds.hasNext()){
                String positionId = positionIds.next();
                JSONObject checkPositionJsonObject = checkPositionsJsonObject.getJSONObject(positionId);
                CheckPosition checkPosition = parseCheckPosition(positionId, checkPositionJsonObject);
                checkPositions.add(checkPosition);
            }
        } catch (Exception e) {
            Log.e(CheckPositionMapper.class.getSimpleName(), "Error while parsing json object with several Check Positions", e);
            checkPositions = null;
        }
        return checkPositions;
    }

    /**
     * Null or empty returns false without logging. Otherwise the string is parsed as a double, so
     * "15" gives true, "0.00" gives false, and "n/a" is logged and gives false. Negative values
     * also give false.
     */
    public static boolean isPositiveDiscount(String discount) {
        if(discount == null || discount.isEmpty())
            return false;
        try {
            double qty = Double.parseDouble(discount);
            return qty > 0;
        } catch (NumberFormatException e) {
            Log.e(CheckPositionMapper.class.getSimpleName(), "Discount amount is not number!", e);
            return false;
        }
    }

}
