// Stand-in for the Facebook SDK's login screen (a sign-in service): it signs in the stand-in
// account, Maria Lopez, with its token and profile, and returns RESULT_OK, as the SDK's screen does
// when a user signs in. While a test has set cancel, it returns RESULT_CANCELED with no token, as a
// user's back press would.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    /** Set by a test: logins end as canceled. */
    public static boolean cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!cancel) {
            AccessToken.setCurrentAccessToken(new AccessToken("fb-stand-in-token"));
            Profile.setCurrentProfile(new Profile("Maria", "Lopez"));
            setResult(RESULT_OK);
        }
        // Finishes at once, showing nothing, where the SDK's screen waits for the user.
        finish();
    }
}
