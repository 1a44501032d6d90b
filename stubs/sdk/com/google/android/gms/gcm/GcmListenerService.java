// Stand-in for Google Cloud Messaging (the push service): the push service starts the listener that
// the manifest declares for com.google.android.c2dm.intent.RECEIVE, with the push's data as extras
// ("from" is its sender), and this hands them to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            String from = data.getString("from");
            data.remove("from");
            // Called on the main thread here; the library calls onMessageReceived on a background
            // thread.
            onMessageReceived(from, data);
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
