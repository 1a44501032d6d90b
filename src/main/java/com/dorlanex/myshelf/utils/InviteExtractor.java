/*
 * Pulls an invite code out of a link: the subdomain of a three-part host, or otherwise the path
 * without its leading slash.
 */
package com.dorlanex.myshelf.utils;

import android.util.Log;

import java.net.URL;

public class InviteExtractor {
    public static String extractInviteCode(String url) {
        String inviteCode = null;

        try {
            // Adds a scheme so URL can parse bare links; a link already starting with https is
            // left as it is.
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            URL linkURL = new URL(url);

            // The pattern \x2E is a literal dot, so the host splits at each '.'.
            String[] hostParts = linkURL.getHost().split("\\x2E");

            // The code is either the subdomain or the path
            if (hostParts.length == 3) {
                inviteCode = hostParts[0];
            } else {
                inviteCode = linkURL.getPath().substring(1);
            }
        } catch (Exception e) {
            Log.e("InviteExtractor", "Extract code error", e);
        }

        return inviteCode;
    }
}
