// Stand-in for the Facebook SDK (a sign-in service). No token exists until the stand-in login screen
// (FacebookActivity) signs in.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // Kept in memory only; the SDK also persists it.
        current = token;
    }

    public String getToken() {
        return token;
    }
}
