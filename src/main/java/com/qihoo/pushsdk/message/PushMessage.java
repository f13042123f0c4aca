package com.qihoo.pushsdk.message;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A frame of the push connection: version (5) and opCode, each a short; then, except for opCode
 * 1, the length of the properties (short) and the properties as "key:value" lines; then, except
 * for opCodes 4, 6, 7, 9, 16 and 17, the attachment section: its length (int) and each attachment
 * as id (long), type (int), length (int) and bytes.
 */
public class PushMessage {
    private final short version;
    private final short opCode;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<MessageAttachment> attachments = new ArrayList<MessageAttachment>();

    public PushMessage(short version, short opCode) {
        this.version = version;
        this.opCode = opCode;
    }

    public short getVersion() {
        return version;
    }

    public short getOpCode() {
        return opCode;
    }

    public void putProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void addAttachment(MessageAttachment attachment) {
        attachments.add(attachment);
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    static boolean hasAttachmentSection(int opCode) {
        return opCode != 4 && opCode != 6 && opCode != 7 && opCode != 9 && opCode != 16 && opCode != 17;
    }

    /** The frame, ready to be written. */
    public ByteBuffer toBuffer() {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> p : properties.entrySet()) {
            if (!"op".equals(p.getKey())) {
                lines.append(lines.length() > 0 ? "\n" : "").append(p.getKey()).append(':').append(p.getValue());
            }
        }
        byte[] props = lines.toString().getBytes(StandardCharsets.UTF_8);
        int section = 0;
        for (MessageAttachment a : attachments) {
            section += 16 + a.content.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4 + (opCode == 1 ? 0 : 2 + props.length + (hasAttachmentSection(opCode) ? 4 + section : 0)));
        buffer.putShort(version).putShort(opCode);
        if (opCode != 1) {
            buffer.putShort((short) props.length).put(props);
            if (hasAttachmentSection(opCode)) {
                buffer.putInt(section);
                for (MessageAttachment a : attachments) {
                    buffer.putLong(a.id).putInt(a.type).putInt(a.content.length).put(a.content);
                }
            }
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public String toString() {
        return "PushMessage[v" + version + " op" + opCode + " " + properties + " attachments:" + attachments.size() + "]";
    }
}
