/*
 * Sends this device's GCM token to a seller's server and saves it for that seller once the server
 * reports success. enqueue packs a seller session into intent extras and starts the service.
 * onHandleIntent runs on the IntentService worker thread, rebuilds the session from the same extra
 * keys, and calls register only when host, client id, client secret and device id are all present.
 * register fetches the token from InstanceID, posts it through LoyaltyApi.setCustomerInfo, and
 * logs failures instead of throwing. checkPlayServices is a separate static check that callers run
 * on an Activity.
 */
package com.dorlanex.myshelf.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.dorlanex.myshelf.api.LoyaltyApi;
import com.dorlanex.myshelf.data.SellerServiceStore;
import com.dorlanex.myshelf.utils.JsonUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Service that sends the device's GCM token to the seller's server
 */

public class RegisterTokenService extends IntentService {

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Passed as the scope argument of InstanceID.getToken.
     */
    private static final String DEVICE_TYPE = "GCM";

    public RegisterTokenService() { super(RegisterTokenService.class.getName()); }

    /* Push token storing into server and provider */
    private void register(LoyaltyApi.SellerSession sellerSession) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken can block on network I/O, which is why it runs here on the worker thread
            // and not on the main thread.
            String token =
                    instanceID.getToken(GCM_SENDER_ID, DEVICE_TYPE, null);

            HashMap<LoyaltyApi.NotificationSetting, String> params =
                    new HashMap<>();
            params.put(LoyaltyApi.NotificationSetting.GCM_TOKEN, token);
            JSONObject response = LoyaltyApi.setCustomerInfo(
                    sellerSession, params);

            // The token is saved only after the server accepts it, so the stored token for a
            // seller is one that server has acknowledged.
            if (JsonUtils.isSuccess(response))
                SellerServiceStore.saveGcmToken(this,
                        sellerSession.instanceUid, token);
            else Log.e("RegisterTokenService", "Token is not accepted by the server!");
        } catch(Exception e) {
            Log.e("RegisterTokenService", "" +
                    "Exception while handling Registration Token", e);
        }
    }

    /* Checks Google Play Services and shows the resolution dialog when the error is resolvable */
    public static boolean checkPlayServices(Activity activity) {
        // Request code handed to the resolution dialog, which the activity gets back when the
        // dialog finishes.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Any code other than SUCCESS returns false; a dialog is shown only when the user can
        // resolve the error.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LoyaltyApi.SellerSession sellerSession = new LoyaltyApi.SellerSession();
        // The instance UID is not part of the presence check below, so it can be null when
        // register runs.
        sellerSession.instanceUid = intent.getStringExtra("instanceUID");
        sellerSession.host = intent.getStringExtra("domain");
        sellerSession.clientId = intent.getStringExtra("userID");
        sellerSession.clientSecret = intent.getStringExtra("token");
        sellerSession.deviceId = intent.getStringExtra("deviceID");
        if(sellerSession.host != null && sellerSession.clientId != null
                && sellerSession.clientSecret != null && sellerSession.deviceId != null)
        register(sellerSession);
    }

    /* `Enqueue` registration for logged seller */
    public static void enqueue(Context context, LoyaltyApi.SellerSession sellerSession) {
        Intent intent = new Intent(context, RegisterTokenService.class);
        // These keys must match those read in onHandleIntent; note that the "token" extra carries
        // the session's client secret, not the GCM token.
        intent.putExtra("instanceUID", sellerSession.instanceUid);
        intent.putExtra("domain", sellerSession.host);
        intent.putExtra("userID", sellerSession.clientId);
        intent.putExtra("token", sellerSession.clientSecret);
        intent.putExtra("deviceID", sellerSession.deviceId);
        context.startService(intent);
    }
}
