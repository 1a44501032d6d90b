/*
 * List-level message: the shared fields plus a read flag.
 */
package com.dorlanex.myshelf.messages;

public class MessagePreview extends MessageBase {
    public boolean read;
}
