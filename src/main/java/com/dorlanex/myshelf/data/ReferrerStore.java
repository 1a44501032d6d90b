/*
 * Stores one referrer string under "referrerFull" in the "referrerInfo" preferences file,
 * replacing any earlier value each time saveReferrer runs.
 */
package com.dorlanex.myshelf.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerStore {

    public static void saveReferrer(Context c, String referrer) {
    	SharedPreferences pref = c.getSharedPreferences("referrerInfo", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	editor.putString("referrerFull", referrer);
    	editor.apply();
    }

}
