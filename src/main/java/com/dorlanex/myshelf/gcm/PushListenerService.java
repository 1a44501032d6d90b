/*
 * Receives GCM pushes and, for a message push, refreshes that seller's stored messages in the
 * background and then posts a notification. onMessageReceived hands the bundle to dispatchPush,
 * which validates it and starts a MessageSyncTask on the thread-pool executor. The task looks up
 * the seller and its session when it is constructed and runs MessagesUpdater.updateMessages off
 * the main thread. Its onPostExecute then shows a notification from buildNotification and sends a
 * local messageReceived broadcast. The notification goes out whether or not the sync succeeded.
 */
package com.dorlanex.myshelf.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dorlanex.myshelf.MessageActivity;
import com.dorlanex.myshelf.R;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.NotifyIdStore;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.sellers.Seller;
import com.dorlanex.myshelf.updater.MessagesUpdater;

import org.json.JSONException;

/**
 * Service used for receiving GCM messages. When a message is received this service
 * refreshes the seller's messages and shows a notification.
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) { dispatchPush(data); }

    /* Push routing */
    private void dispatchPush(Bundle data) {
        // A push that lacks title, message, instance_uid or type is dropped without logging.
        if(!hasRequiredFields(data)) return;

        String type = data.getString("type");
        if(type == null) return;

        // Only the "message" type is handled; any other type is ignored.
        switch(type) {
            case("message"):
                MessageSyncTask task = new MessageSyncTask(data);
                // The thread-pool executor lets several pushes sync at once instead of queuing
                // behind AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }

    }

    /* Validate that push data is valid */
    private boolean hasRequiredFields(Bundle data) {
        return
                data != null
                && data.getString("title") != null
                && data.getString("message") != null
                && data.getString("instance_uid") != null
                && data.getString("type") != null;
    }

    private class MessageSyncTask extends AsyncTask<Void, Void, Boolean> {
        private Seller instance;
        private LoyaltyApi.SellerSession session;
        private String title;
        private String message;
        private String instanceUID;

        private MessageSyncTask(Bundle data) {
            instanceUID = data.getString("instance_uid");
            title = data.getString("title");
            message = data.getString("message");

            // These lookups run on the thread that builds the task, inside dispatchPush, before
            // any background work starts.
            instance = SellerServiceStore.getSeller(PushListenerService.this, instanceUID);
            session = UserInfoStore.getSellerSession(PushListenerService.this, instance);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            try {
                // A JSONException and any other exception are logged with different texts, and
                // both turn the result into false, so no exception leaves the background thread.
                result = MessagesUpdater.updateMessages(
                        PushListenerService.this, session);
            } catch(JSONException e) {
                Log.e("PushListenerService", "Can't parse server response", e);
                result = false;
            } catch(Exception e) {
                Log.e("PushListenerService", "Critical error while " +
                        "updating messages storage", e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) { onSyncFinished(result); }

        /**
         * Runs on the main thread after the sync, and the notification and broadcast are issued
         * whatever the value of success.
         */
        protected void onSyncFinished(Boolean success) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The same id serves as the notification's id and as the request code of its
            // PendingIntent in buildNotification.
            int notifyId = NotifyIdStore.nextNotifyId(PushListenerService.this);
            Notification notification = PushListenerService.this.buildNotification(instance, title, message, notifyId);
            notificationManager.notify(notifyId, notification);

            // Receivers registered in this process for the action messageReceived can use this
            // broadcast to reload their message lists.
            LocalBroadcastManager.getInstance(
                    PushListenerService.this).sendBroadcast(new Intent("messageReceived"));
        }
    }

    private Notification buildNotification(Seller instance, String title, String message, int notifyId) {
        Intent intent = new Intent(this, MessageActivity.class);
        // NEW_TASK is required to start an Activity from a service context, and CLEAR_TASK leaves
        // MessageActivity as the only activity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("instanceUID", instance.instanceUid);
        intent.putExtra("behaviorUP", MessageActivity.MessageBehavior.TO_SELLER);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The notification's id as the
        // request code keeps each notification's PendingIntent, and so its seller, its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Pushes play the device's default notification sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The seller's name goes in parentheses after the title unless its instance UID is null,
        // e.g. title "Sale" with name "Corner" gives "Sale (Corner)"; auto-cancel removes the
        // notification once it is tapped.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_social_notifications)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle((instance.instanceUid == null) ? title : title + " (" + instance.name + ")")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .build();
    }
}
