package com.qihoo.pushsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.pushsdk.message.MessageAttachment;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.parser.MessageParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushFramesTest {
    private final MessageParser parser = new MessageParser();

    @Before
    public void freshParser() {
        parser.reset();
    }

    private static byte[] bytes(PushMessage message) {
        ByteBuffer buffer = message.toBuffer();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    private static PushMessage pushed(String id, String content) {
        PushMessage message = new PushMessage((short) 5, (short) 3);
        message.putProperty("id", id);
        message.putProperty("title", "Gift");
        message.addAttachment(new MessageAttachment(1, 1, content.getBytes(StandardCharsets.UTF_8)));
        return message;
    }

    /** Feeds the bytes in reads of the given sizes and collects every message. */
    private List<PushMessage> read(byte[] all, int... sizes) {
        List<PushMessage> messages = new ArrayList<>();
        int at = 0;
        for (int size : sizes) {
            for (Object m : parser.parse(ByteBuffer.wrap(Arrays.copyOfRange(all, at, at + size)), size)) {
                messages.add((PushMessage) m);
            }
            at += size;
        }
        return messages;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void framesSurviveSplitReadsAndComeOutAsTheyWentIn() {
        byte[] first = bytes(pushed("p1", "{\"title\":\"a:b\"}"));
        byte[] second = bytes(pushed("p2", "second"));
        byte[] all = join(first, second);
        List<PushMessage> messages = read(all, 3, first.length, all.length - first.length - 3);
        assertEquals(2, messages.size());
        assertEquals("p1", messages.get(0).getProperty("id"));
        assertEquals("Gift", messages.get(0).getProperty("title"));
        assertEquals("{\"title\":\"a:b\"}", new String(messages.get(0).getAttachments().get(0).content, StandardCharsets.UTF_8));
        assertEquals("p2", messages.get(1).getProperty("id"));
        assertEquals(3, messages.get(1).getOpCode());
    }

    @Test
    public void aStreamLongerThanTheCacheInOddReadsAllComesOut() {
        char[] content = new char[1000];
        Arrays.fill(content, 'c');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 1500; i++) {
            byte[] frame = bytes(pushed("p" + i, new String(content)));
            out.write(frame, 0, frame.length);
        }
        byte[] all = out.toByteArray();
        int[] sizes = new int[(all.length + 776) / 777];
        Arrays.fill(sizes, 777);
        sizes[sizes.length - 1] = all.length - 777 * (sizes.length - 1);
        List<PushMessage> messages = read(all, sizes);
        assertEquals(1500, messages.size());
        assertEquals("p1499", messages.get(1499).getProperty("id"));
    }

    @Test
    public void bareAndEmptySectionFramesAndABadVersion() {
        PushMessage heartbeat = new PushMessage((short) 5, (short) 1);
        PushMessage empty = new PushMessage((short) 5, (short) 5);
        empty.putProperty("id", "e1");
        byte[] all = join(bytes(heartbeat), bytes(new PushMessage((short) 5, (short) 6)), bytes(empty), bytes(pushed("p3", "x")));
        List<PushMessage> messages = read(all, all.length);
        assertEquals(4, messages.size());
        assertEquals(1, messages.get(0).getOpCode());
        assertEquals(6, messages.get(1).getOpCode());
        assertEquals("e1", messages.get(2).getProperty("id"));
        assertEquals("p3", messages.get(3).getProperty("id"));

        byte[] bad = bytes(new PushMessage((short) 4, (short) 3));
        assertTrue(read(bad, bad.length).isEmpty());
        byte[] good = bytes(pushed("p4", "y"));
        assertEquals("p4", read(good, good.length).get(0).getProperty("id"));
    }
}
