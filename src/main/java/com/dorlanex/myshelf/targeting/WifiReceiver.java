/*
 * Starts SearchService in response to broadcasts, dropping a repeat of the same action that
 * arrives within 10 seconds of the last one that started it.
 */
package com.dorlanex.myshelf.targeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Starts the search service on received broadcasts, at most once per 10 seconds for each action
 */
public class WifiReceiver extends BroadcastReceiver {
    
    // Time of the last handled broadcast for each action
    private static final HashMap<String, Long> receivedActions = new HashMap<>();
    
    public WifiReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Long lastReceived = receivedActions.get(action);
        
        // The gap must be strictly more than 10,000 ms. A broadcast at 0 s starts the service, one
        // at 5 s is dropped without updating the time, and one at 10.5 s starts it again.
        if (lastReceived == null || (System.currentTimeMillis() - lastReceived) > 10000) {
            
            receivedActions.put(action, System.currentTimeMillis());
    
            Intent searchService = new Intent(context, SearchService.class);
            context.startService(searchService);
        }
    }
}
