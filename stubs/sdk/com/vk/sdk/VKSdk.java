// Stand-in for the VK SDK (a sign-in service): only the members the app calls. There is no login
// screen: a login ends at once through the activity's own result, with the token a test has set, or
// as an error when there is none.
package com.vk.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int LOGIN_REQUEST_CODE = 10485;
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replaceToken(null);
    }

    public static void login(Activity activity, String... scope) {
        int result = isLoggedIn() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        try {
            activity.createPendingResult(LOGIN_REQUEST_CODE, new Intent(), PendingIntent.FLAG_ONE_SHOT).send(result);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /** Answers false for results that are not VK's own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) return false;
        VKAccessToken token = VKAccessToken.currentToken();
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onResult(token);
        } else {
            callback.onError(new VKError("Login canceled"));
        }
        return true;
    }
}
