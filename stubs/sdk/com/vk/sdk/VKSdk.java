// Stand-in for the VK SDK (a sign-in service): only the members the app calls. The login opens the
// stand-in login screen (VKLoginActivity), whose result ends as the token or as an error.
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

    /**
     * scope is ignored; the SDK asks the user for it.
     */
    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(activity, VKLoginActivity.class), LOGIN_REQUEST_CODE);
    }

    /** Answers false for results that are not VK's own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) return false;
        VKAccessToken token = VKAccessToken.currentToken();
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onResult(token);
        } else {
            // Only a message; the SDK's cancel error also carries a code.
            callback.onError(new VKError("Login canceled"));
        }
        return true;
    }
}
