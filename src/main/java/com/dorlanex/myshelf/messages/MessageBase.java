/*
 * Fields shared by message previews and full messages: subject and identifiers.
 */
package com.dorlanex.myshelf.messages;

public abstract class MessageBase {
    public String subject;

    public String hash;
    public String instanceUid;
}
