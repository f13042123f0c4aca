package com.qihoo.pushsdk.message;

/**
 * A block of a push frame's attachment section: id, type (1 the message content) and bytes.
 */
public class MessageAttachment {
    public final long id;
    public final int type;
    public final byte[] content;

    public MessageAttachment(long id, int type, byte[] content) {
        this.id = id;
        this.type = type;
        this.content = content;
    }
}
