/*
 * Checked exception that DeepLinkHandler.handle throws for an API level it cannot route; the level
 * appears in the message.
 */
package com.dorlanex.myshelf.deeplink;

public class UnsupportedApiException extends Exception {
    UnsupportedApiException(int apiLevel) {
        super("API Level " + apiLevel + " is not supported!");
    }
}
