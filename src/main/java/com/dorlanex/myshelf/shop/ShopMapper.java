/*
 * Turns JSON API responses into shop objects. parseWarehouses builds a list of Warehouse from
 * data.warehouses and attaches each warehouse's trackers through TrackerMapper.parseTrackers.
 * parseShopDetails builds one ShopDetails from data. Both read fields with getters that throw on a
 * missing key, then catch any exception, log it and return null, so callers must handle null
 * rather than a partial result.
 */
package com.dorlanex.myshelf.shop;

import android.util.Log;

import com.dorlanex.myshelf.tracker.TrackerMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopMapper {

    /**
     * The list keeps the JSON array order, and an empty array gives an empty list. A single bad
     * warehouse makes the whole result null, not just that entry.
     */
    public static ArrayList<Warehouse> parseWarehouses(JSONObject response) {
        ArrayList<Warehouse> warehouseArr;
        try {
            JSONObject dataObj = response.getJSONObject("data");
            JSONArray warehouseArrJson = dataObj.getJSONArray("warehouses");
            warehouseArr = new ArrayList<>();
            for (int i = 0; i < warehouseArrJson.length(); i++) {
                JSONObject warehouseObj = warehouseArrJson.getJSONObject(i);
                Warehouse warehouse = new Warehouse();
                warehouse.id = warehouseObj.getString("id");
                warehouse.name = warehouseObj.getString("name");
                warehouse.address = warehouseObj.getString("address");
                warehouse.latitude = warehouseObj.getDouble("latitude");
                warehouse.longitude = warehouseObj.getDouble("longitude");
                // isNull is true both for a missing key and for an explicit JSON null, so icon and
                // icon_color are optional. id, name, address, latitude and longitude are required.
                if (warehouseObj.isNull("icon")) {
                    warehouse.icon = null;
                } else {
                    warehouse.icon = warehouseObj.getString("icon");
                }
                if (warehouseObj.isNull("icon_color")) {
                    warehouse.iconColor = null;
                } else {
                    warehouse.iconColor = warehouseObj.getString("icon_color");
                }
                // A missing or non-object trackers value throws here and fails the whole parse. A
                // bad value inside the object only makes parseTrackers return an empty tracker
                // list for this warehouse.
                warehouse.trackers = TrackerMapper.parseTrackers(warehouseObj.getJSONObject("trackers"));
                warehouseArr.add(warehouse);
            }
        } catch (Exception e) {
            Log.e("ShopsMapper", "Error shops parsing", e);
            warehouseArr = null;
        }
        return warehouseArr;
    }

    /**
     * Returns null on any failure. Only phone may be null or absent; every other key, including
     * all fourteen opening and closing times, is required.
     */
    public static ShopDetails parseShopDetails(JSONObject rawResponse) {
        try {
            JSONObject data = rawResponse.getJSONObject("data");
            ShopDetails details = new ShopDetails();
            details.id = data.getString("id");
            details.name = data.getString("name");
            details.address = data.getString("address");
            if (data.isNull("phone")) {
                details.phone = null;
            } else {
                details.phone = data.getString("phone");
            }
            details.latitude = data.getDouble("latitude");
            details.longitude = data.getDouble("longitude");
            // The times are kept unformatted. ShopDetails.formatHours converts each open and close
            // pair into display text later.
            details.mondayOpen =    data.getString("monday_open");
            details.mondayClose =   data.getString("monday_close");
            details.tuesdayOpen =   data.getString("tuesday_open");
            details.tuesdayClose =  data.getString("tuesday_close");
            details.wednesdayOpen =     data.getString("wednesday_open");
            details.wednesdayClose =    data.getString("wednesday_close");
            details.thursdayOpen =  data.getString("thursday_open");
            details.thursdayClose = data.getString("thursday_close");
            details.fridayOpen =    data.getString("friday_open");
            details.fridayClose =   data.getString("friday_close");
            details.saturdayOpen =  data.getString("saturday_open");
            details.saturdayClose = data.getString("saturday_close");
            details.sundayOpen =    data.getString("sunday_open");
            details.sundayClose =   data.getString("sunday_close");
            return details;
        } catch (Exception e) {
            Log.e("ShopsMapper", "Error full shops parsing", e);
            return null;
        }
    }

}
