// Stand-in for the Facebook SDK (a sign-in service). There is no login screen: the login ends at
// once through the activity's own result, as a success when a test has set a token, else a cancel.
package com.facebook.login;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        int result = AccessToken.getCurrentAccessToken() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        try {
            activity.createPendingResult(CallbackManager.LOGIN_REQUEST_CODE, new Intent(), PendingIntent.FLAG_ONE_SHOT)
                    .send(result);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }
}
