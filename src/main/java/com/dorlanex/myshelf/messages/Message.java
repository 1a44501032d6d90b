/*
 * Full message: body text, read and sent flags, and read time.
 */
package com.dorlanex.myshelf.messages;

public class Message extends MessageBase {
    public String content;

    public boolean read;
    public boolean sent;
    public long readTimestamp;
}
