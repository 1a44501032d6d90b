// Stand-in for the VK SDK (a sign-in service): only the members the app calls. The login screen
// is asked for with an intent that no app here answers, so the login comes back to the activity's
// own result as canceled, and ends as an error unless a test has set a token.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final int LOGIN_REQUEST_CODE = 10485;
    public static void initialize(Context context) {
        // Nothing to set up: there is no VK service here.
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replaceToken(null);
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent("com.vk.sdk.LOGIN"), LOGIN_REQUEST_CODE);
    }

    /** Answers false for results that are not VK's own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) return false;
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null) {
            callback.onResult(token);
        } else {
            callback.onError(new VKError("Login canceled"));
        }
        return true;
    }
}
