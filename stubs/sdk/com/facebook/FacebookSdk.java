// Stand-in for the Facebook SDK (a sign-in service): only the members the app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // Nothing to set up: there is no Facebook service here.
    }
}
