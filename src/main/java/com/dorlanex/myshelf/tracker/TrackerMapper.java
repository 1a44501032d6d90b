/*
 * Converts tracking events between TrackingEvent objects and database rows, and parses tracker
 * maps from JSON. toContentValues writes the same five TrackColumn values that fromCursor reads
 * back, so the two must change together. The direction is stored by name and restored with
 * Direction.valueOf. parseTrackers supplies ShopMapper with Tracker objects whose MACs have passed
 * through setMac.
 */
package com.dorlanex.myshelf.tracker;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi.Direction;
import com.dorlanex.myshelf.api.LoyaltyApi.TrackingEvent;
import com.dorlanex.myshelf.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TrackerMapper {

    /**
     * event.tracker and event.direction must be non-null.
     */
    public static ContentValues toContentValues(TrackingEvent event) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.TrackColumn.INSTANCE_UID.columnName,  event.instanceUid);
        values.put(DatabaseHelper.TrackColumn.TRACK_ID.columnName,      event.tracker.id);
        values.put(DatabaseHelper.TrackColumn.MAC.columnName,           event.tracker.getMac());
        // This relies on toString returning the constant name, as the default enum toString does,
        // so that fromCursor's valueOf can restore it.
        values.put(DatabaseHelper.TrackColumn.TYPE.columnName,          event.direction.toString());
        values.put(DatabaseHelper.TrackColumn.TIMESTAMP.columnName,     event.datetime);

        return values;
    }

    /**
     * Reads the row the cursor currently points at; moving the cursor is the caller's job. It
     * returns null if a column is missing, the stored MAC is null, or the type names no Direction
     * constant.
     */
    public static TrackingEvent fromCursor(Cursor cursor) {
        TrackingEvent event;
        try {
            int instanceIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.TrackColumn.INSTANCE_UID.columnName);
            int trackerIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.TrackColumn.TRACK_ID.columnName);
            int macIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.TrackColumn.MAC.columnName);
            int typeIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.TrackColumn.TYPE.columnName);
            int timeIndex = cursor.getColumnIndexOrThrow(DatabaseHelper.TrackColumn.TIMESTAMP.columnName);
            event = new TrackingEvent();
            event.tracker = new Tracker();
            event.instanceUid = cursor.getString(instanceIndex);
            event.tracker.id = cursor.getString(trackerIndex);
            // setMac normalizes again, so a MAC stored with colons or upper case comes back
            // lowercase without colons.
            event.tracker.setMac(cursor.getString(macIndex));
            event.direction = Direction.valueOf(cursor.getString(typeIndex));
            event.datetime = cursor.getLong(timeIndex);
        } catch (Exception e) {
            Log.e("TrackShopMapper", "Error cursor reading", e);
            event = null;
        }
        return event;
    }

    /**
     * Each key is a tracker id and its value is the MAC. Order follows the JSON key iteration.
     */
    public static ArrayList<Tracker> parseTrackers(JSONObject trackers) {
        // Never returns null: an empty object, a null argument or any failure gives an empty list.
        // A failure midway drops the trackers already parsed.
        ArrayList<Tracker> resultSet;
        try {
            resultSet = new ArrayList<>();
            Iterator<String> iterator = trackers.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Tracker tracker = new Tracker();
                tracker.id = key;
                // getString throws if the value can't be read. The catch below then replaces the
                // whole list with an empty one.
                tracker.setMac(trackers.getString(key));
                resultSet.add(tracker);
            }
        } catch (Exception e) {
            Log.e("TrackShopMapper", "Error shop tracks parsing", e);
            resultSet = new ArrayList<>();
        }
        return resultSet;
    }

}
