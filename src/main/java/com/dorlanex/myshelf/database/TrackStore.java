/*
 * Stores, lists and deletes tracking events in the trackShop table, converting between each
 * TrackingEvent and its row through TrackerMapper, and returns empty results when DatabaseHelper
 * cannot open the database.
 */
package com.dorlanex.myshelf.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlanex.myshelf.api.LoyaltyApi.TrackingEvent;
import com.dorlanex.myshelf.tracker.TrackerMapper;

import java.util.ArrayList;

public class TrackStore{
    /**
     * Removes every row with the given trackId and returns how many were removed.
     */
    public static synchronized int deleteByTrackId(Context context, String trackId){
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        if (database == null){
            return 0;
        }
        return database.delete("trackShop", DatabaseHelper.TrackColumn.TRACK_ID.columnName + " = ?",
                new String[] { trackId });
    }

    /**
     * Returns the new row id as text. SQLiteDatabase.insert yields -1 on failure, which comes back
     * as "-1"; null means there was no database.
     */
    public static synchronized String insertTrack(Context context, TrackingEvent event){
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        if(database == null){
            return null;
        }

        long id = database.insert("trackShop", null, TrackerMapper.toContentValues(event));
        return Long.toString(id);
    }

    /**
     * A new cursor sits before its first row, so moveToNext alone visits every row; the query sets
     * no order.
     */
    public static synchronized ArrayList<TrackingEvent> getAllTracks(Context context){
        ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>();
        Cursor cursor = queryAllTracks(context);
        if(cursor == null){
            return events;
        }
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()){
                events.add(TrackerMapper.fromCursor(cursor));
            }
        }
        cursor.close();
        return events;
    }

    private static Cursor queryAllTracks(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        return database != null
                ? database.query("trackShop", null, null, null, null, null, null)
                : null;
    }
}
