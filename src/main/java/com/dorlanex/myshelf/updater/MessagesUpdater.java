/*
 * Fetches new messages for one seller session and stores their previews in MessageStore.
 * updateMessages calls LoyaltyApi.getNewMessages and passes only a success response on to
 * storeMessages, which maps it to MessagePreview objects. The result is false when the server
 * reports failure or when mapping returns null. IOException and JSONException propagate to callers
 * such as PushListenerService.
 */
package com.dorlanex.myshelf.updater;

import android.content.Context;
import android.util.Log;

import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.database.MessageStore;
import com.dorlanex.myshelf.messages.MessageMapper;
import com.dorlanex.myshelf.messages.MessagePreview;
import com.dorlanex.myshelf.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and stores last messages
 */
public class MessagesUpdater {
    public static boolean updateMessages(Context context, LoyaltyApi.SellerSession sellerSession) throws IOException, JSONException {
        JSONObject response = LoyaltyApi.getNewMessages(sellerSession, true);
        boolean success;
        if(JsonUtils.isSuccess(response))
            success = storeMessages(context, response, sellerSession);
        else {
            Log.e("MessagesUpdater",
                    "Server response is NOT success!");
            success = false;
        }
        return success;
    }
    private static boolean storeMessages(Context context, JSONObject response,
                                         LoyaltyApi.SellerSession sellerSession) {
        ArrayList<MessagePreview> previews =
                MessageMapper.previewsFromJson(response);
        boolean success;
        if(previews != null) {
            // Previews are stored under the session's instance UID, which keeps each seller's
            // messages apart.
            MessageStore.insertMissing(context, sellerSession.instanceUid, previews);
            success = true;
        } else success = false;
        return success;
    }
}
