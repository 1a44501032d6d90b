// Stand-in for the VK SDK's login screen (a sign-in service): it signs in the stand-in account,
// Ivan Petrov, and returns RESULT_OK, as the SDK's screen does when a user signs in. While a test
// has set cancel, it returns RESULT_CANCELED with no token, as a user's back press would.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.api.model.VKApiUserFull;

public class VKLoginActivity extends Activity {
    /** Set by a test: logins end as canceled. */
    public static boolean cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!cancel) {
            VKAccessToken.replaceToken(new VKAccessToken("vk-stand-in-token", new VKApiUserFull("Ivan", "Petrov")));
            setResult(RESULT_OK);
        }
        // Finishes at once, showing nothing, where the SDK's login waits for the user.
        finish();
    }
}
