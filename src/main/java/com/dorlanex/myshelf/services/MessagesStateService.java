/*
 * Sends read-status updates for messages that have been read but not yet reported, on the
 * IntentService worker thread. start queues an intent whose action onHandleIntent checks before
 * calling sendReadStatuses. sendReadStatuses groups the work by seller instance, opening at most
 * one session per instance, and reports each message separately. It marks a message as sent in the
 * local store only after its status call returns without throwing.
 */
package com.dorlanex.myshelf.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.data.UserInfoStore;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.messages.Message;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.sellers.Seller;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Сервис для асинхронной отправки статусов прочитанных сообщений.
 */
public class MessagesStateService extends IntentService {

    public MessagesStateService() {
        super(MessagesStateService.class.getSimpleName());
    }

    public static void start(Context context) {
        Intent callerIntent = new Intent(context, MessagesStateService.class);
        callerIntent.setAction("com.dorlanex.myshelf.MessagesStateService.Sent");

        context.startService(callerIntent);
    }

    private void sendReadStatuses() {
        try {
            // The outer catch covers failures in loading the list itself. In that case no statuses
            // are sent on this run.
            ArrayList<MessagePreview> messages = MessageStore.getUnsentRead(this);
            HashMap<String, LoyaltyApi.SellerSession> sessions = new HashMap<>();
            for(MessagePreview preview : messages) {
                LoyaltyApi.SellerSession session = null;

                /* Сохраняем инстанс сессии, чтобы больше не создавать для одного продавца */
                if(sessions.containsKey(preview.instanceUid)) {
                    // containsKey is used rather than a null check on get, because a null session
                    // is cached too. With three previews from one unknown seller, getSeller runs
                    // once and all three are skipped.
                    session = sessions.get(preview.instanceUid);
                } else {
                    Seller seller = SellerServiceStore.getSeller(this, preview.instanceUid);
                    session = seller == null ? null : UserInfoStore.getSellerSession(this, seller);
                    sessions.put(preview.instanceUid, session);
                }

                // A preview whose seller is not in the store, or has no session, is skipped, and
                // its message's sent flag is left unchanged.
                if(session == null) {
                    continue;
                }

                try {
                    LoyaltyApi.updateMessageStatus(session, preview.hash);

                    /* Ставим признак того, что сообщение доставлено/прочитано */
                    Message message = MessageStore.findByHashAndInstance(this, preview.instanceUid, preview.hash);
                    // The sent flag is set only after the status call returns without throwing. If
                    // the call or the lookup fails, the flag stays false.
                    if(message != null) {
                        message.sent = true;
                        MessageStore.updateMessage(this, message);
                    }
                } catch(JSONException e) {
                    Log.e("MessagesStateService", "Server response parse error!", e);
                } catch (Exception e) {
                    // Per-message errors are logged and the loop moves on, so one bad message does
                    // not stop the rest.
                    Log.e("MessagesStateService", "Error with message", e);
                }
            }
        } catch (Exception e) {
            Log.e("MessagesStateService", "Error send unread messages", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(action.equals("com.dorlanex.myshelf.MessagesStateService.Sent")) {
                sendReadStatuses();
            }
        }
    }
}
