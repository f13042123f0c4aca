/*
 * Reassembles push frames from a stream of socket reads into PushMessage objects. parse appends
 * each read to one static 1 MiB cache shared by all instances and then walks it from the start.
 * The cache position tells which part of a frame comes next, so parseBuffer acts as a state
 * machine over offsets 0, 4, 6 and beyond. When a frame is complete, compact moves the following
 * bytes to the start of the cache, or reset empties it. When bytes run short, the parser returns
 * what it has, and the next parse re-reads the unfinished frame from its first byte; errors empty
 * the cache.
 */
package com.qihoo.pushsdk.parser;

import com.qihoo.pushsdk.codec.MessageDecoder;
import com.qihoo.pushsdk.message.MessageAttachment;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.utils.AppContext;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.qdas.QDasManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageParser implements MessageDecoder {
    private static final String tag = MessageParser.class.getSimpleName();
    /**
     * The limit marks the end of buffered bytes; a limit of 0 means nothing is waiting.
     */
    private static ByteBuffer cache;

    static {
        cache = ByteBuffer.allocate(1 * 1024 * 1024);
        ((Buffer) cache).limit(0);
    }

    @Override
    public List parse(ByteBuffer buffer, int bytesRead) {
        // append always leaves the cache at position 0, so each call starts at the first byte of
        // the oldest unfinished frame.
        buffer = append(buffer, bytesRead);
        return parseBuffer(buffer);
    }

    private List parseBuffer(ByteBuffer buffer) {
        List list = new ArrayList();
        PushMessage msg = null;
        try {
            short version = 5;
            short opCode = 0;
            short propLength = 0;
            // Frame: version(2) opCode(2) propLength(2) properties, then attachment blocks
            while (buffer.hasRemaining()) {
                // The current position selects the step: 0 reads the header, 4 the property
                // length, 6 the properties, and later offsets the attachment section.
                switch (buffer.position()) {
                    case 0:
                        if (buffer.remaining() >= 2 * 2) {
                            // Shorts and ints are read big-endian, ByteBuffer's default order,
                            // since the cache's order is never changed.
                            version = buffer.getShort();
                            LogUtils.v(tag, "version:" + version);
                            opCode = buffer.getShort();
                            LogUtils.v(tag, "opCode:" + opCode);
                            msg = new PushMessage(version, opCode);
                            LogUtils.v(tag, String.format(Locale.ENGLISH, "new message version:%d,opCode:%d", version, opCode));
                            // A frame is accepted only with version 5 and opCode 0 to 20; anything
                            // else empties the cache and throws, which the catch below turns into
                            // an error report.
                            if (opCode < 0 || opCode > 20 || version != 5) {
                                reset();
                                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "opCode:%d is incorrect", opCode));
                            } else if (opCode == 1) {
                                msg.putProperty("op", String.valueOf(1));
                                list.add(msg);

                                if (buffer.hasRemaining()) {
                                    buffer = compact(buffer);
                                } else {
                                    reset();
                                }
                            }
                            break;
                        }
                        return list;
                    case 2 * 2:
                        if (buffer.remaining() >= 2) {
                            propLength = buffer.getShort();
                            break;
                        }
                        return list;
                    case 2 * 3:
                        if (msg == null) {
                            msg = new PushMessage(version, opCode);
                        }
                        msg.putProperty("op", String.valueOf(opCode));
                        // A negative length, or fewer bytes left than propLength, leaves the frame
                        // for the next read.
                        if (propLength >= 0 && buffer.remaining() >= propLength) {
                            byte[] src = new byte[propLength];
                            buffer.get(src);
                            String propContent = new String(src, 0, propLength, Charset.defaultCharset());
                            LogUtils.v(tag, "propContent : " + propContent);

                            String[] properties = propLength == 0 ? new String[0] : propContent.split("\n");
                            for (int i = 0; i < properties.length; i++) {
                                String utf8MsgText;
                                try {
                                    // The UTF-8 re-decoding only feeds the log line; the
                                    // properties themselves are parsed from properties[i].
                                    utf8MsgText = new String(properties[i].getBytes(), "UTF-8");
                                }catch (Exception e){
                                    utf8MsgText = new String(properties[i].getBytes());
                                    QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
                                }
                                LogUtils.v(tag, String.format("push message property:%s", utf8MsgText));

                                // Each line is key:value. A line with more colons is dropped, and
                                // a line without one stores an empty value.
                                String[] property = properties[i].split(":");
                                if (property[0].startsWith("addr")) {
                                    // address values keep their own ':' separator
                                    if (property.length == 3) {
                                        msg.putProperty(property[0],
                                                property[1] + ":" + property[2]);
                                    }
                                } else {
                                    if (property.length == 2) {
                                        msg.putProperty(property[0], property[1]);
                                    } else if (property.length == 1) {
                                        msg.putProperty(property[0], "");
                                    }
                                }
                            }
                            LogUtils.d(tag, "message parser : " + msg.toString());
                        } else {
                            return list;
                        }

                        // these op codes carry no attachment section
                        if (opCode == 6
                                || opCode == 7
                                || opCode == 9
                                || opCode == 4
                                || opCode == 16
                                || opCode == 17) {
                            list.add(msg);
                            if (buffer.hasRemaining()) {
                                buffer = compact(buffer);
                            } else {
                                reset();
                            }
                        } else {
                            // Other opcodes need at least the four-byte attachment count; the
                            // break below returns to the loop, which then reads the attachment
                            // section at the offset after the properties.
                            if (buffer.remaining() >= 2 * 2) {
                                break;
                            } else {
                                return list;
                            }
                        }
                        break;
                    default:
                        if (buffer.position() >= 6 && buffer.remaining() >= 2 * 2) {
                            LogUtils.d(tag, String.format(Locale.ENGLISH, "property length:%d,position:%d,length:%d", propLength, buffer.position(), buffer.limit()));
                            // The count is the total byte size of the attachments, not how many
                            // there are, as the currSize sum below shows.
                            int contentCount = buffer.getInt();
                            if (contentCount == 0) {
                                // an empty attachment section ends the frame
                                list.add(msg);
                                if (buffer.hasRemaining()) {
                                    buffer = compact(buffer);
                                } else {
                                    reset();
                                }
                                break;
                            } else if (contentCount > 0 && buffer.remaining() >= contentCount) {
                                int length = 0;
                                MessageAttachment attachment;
                                int currSize = 0;
                                // each attachment: id(8) type(4) length(4) content
                                while (((buffer.remaining() > 16) && (currSize < contentCount))) {
                                    long attachmentId = buffer.getLong();
                                    int attachmentType = buffer.getInt();
                                    length = buffer.getInt();

                                    if (buffer.remaining() >= length && length > 0) {
                                        byte[] attachmentContent = new byte[length];
                                        buffer.get(attachmentContent);

                                        currSize = currSize + 16 + length;

                                        attachment = new MessageAttachment(attachmentId, attachmentType, attachmentContent);
                                        msg.addAttachment(attachment);
                                    } else {
                                        break;
                                    }
                                }
                                if (buffer.hasRemaining()) {
                                    buffer = compact(buffer);
                                    list.add(msg);
                                } else {
                                    if (msg != null) {
                                        reset();
                                        list.add(msg);
                                    }
                                    return list;
                                }
                                break;
                            } else {
                                return list;
                            }
                        } else {
                            return list;
                        }
                }
            }
        } catch (Exception e) {
            reset();
            QDasManager.onError(AppContext.getContext(), e, "error_qihoo");
        }
        return list;
    }

    @Override
    public synchronized void reset() {
        ((Buffer) cache).position(0);
        ((Buffer) cache).limit(0);
    }

    /**
     * Moves the bytes after a finished frame to the start of the cache, so that the next read
     * continues the next frame and no earlier frame is parsed again.
     */
    private synchronized ByteBuffer compact(ByteBuffer rest) {
        // Copying to a separate array first is needed because rest is the cache itself when called
        // from parseBuffer, and clear and put would otherwise overwrite the bytes being read.
        byte[] left = new byte[rest.remaining()];
        rest.get(left);
        ((Buffer) cache).clear();
        cache.put(left);
        ((Buffer) cache).flip();
        return cache;
    }

    /**
     * Adds readBytes bytes from the start of buffer's backing array after the buffered ones, then
     * rewinds to 0. The buffer must be array-backed with its data at index 0, and a total above
     * the 1 MiB capacity makes limit throw IllegalArgumentException, which parse does not catch.
     */
    private synchronized ByteBuffer append(ByteBuffer buffer, int readBytes) {
        ((Buffer) cache).position(cache.limit());
        ((Buffer) cache).limit(cache.limit() + readBytes);
        cache.put(buffer.array(), 0, readBytes);
        ((Buffer) cache).position(0);

        // Dumps every buffered byte to the verbose log on each read.
        byte[] src = cache.array();
        LogUtils.v(tag, "!===start==append======================!");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < cache.limit(); i++) {
            sb.append(src[i] + ",");
        }
        sb.append("]");
        LogUtils.v(tag, sb.toString());
        LogUtils.v(tag, "!===end==append======================!");
        return cache;
    }
}
