/*
 * Hands out increasing notification IDs by keeping the next value under "id" in the "notifyIDS"
 * preferences file.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is in charge of maintaining a sequence number used to identify
 * system notifications
 */
public class NotifyIdStore {

    /**
     * This method read and increase the current sequence number
     *
     * @param c the context used to read and write preferences
     * @return the sequence number used to identify a new notification
     */
    public static int nextNotifyId(Context c) {
    	SharedPreferences pref = c.getSharedPreferences("notifyIDS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	// With nothing stored, the first ID is 1 and 2 is saved for the next call.
    	int result = pref.getInt("id", 1);
    	editor.putInt("id", result + 1);
    	
    	// apply updates the in-memory preferences at once and writes to disk later, so the next
    	// call already sees the incremented value.
    	editor.apply();
    	return result;
    }
 
}
