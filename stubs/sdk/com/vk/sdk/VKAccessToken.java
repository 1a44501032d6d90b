// Stand-in for the VK SDK (a sign-in service). No token exists until the stand-in login screen signs in.
package com.vk.sdk;

import com.vk.sdk.api.model.VKApiUserFull;

public class VKAccessToken {
    private static VKAccessToken current;
    private static final java.util.List<VKAccessTokenTracker> trackers = new java.util.ArrayList<>();

    public final String accessToken;
    /** The profile of the token's holder, which users.get answers with. */
    public final VKApiUserFull user;

    public VKAccessToken(String accessToken, VKApiUserFull user) {
        this.accessToken = accessToken;
        this.user = user;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    public static void replaceToken(VKAccessToken token) {
        VKAccessToken old = current;
        if (old == token) return;
        // Kept in memory only; the SDK's replaceToken also takes a Context and saves the token to
        // preferences.
        current = token;
        for (VKAccessTokenTracker tracker : trackers) {
            tracker.onVKAccessTokenChanged(old, token);
        }
    }

    static void track(VKAccessTokenTracker tracker) {
        if (!trackers.contains(tracker)) trackers.add(tracker);
    }
}
