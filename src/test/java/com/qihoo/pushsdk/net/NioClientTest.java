package com.qihoo.pushsdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.pushsdk.connection.ConnectionListener;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.parser.MessageParser;
import com.qihoo.pushsdk.task.ScheduledTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NioClientTest {
    private PushServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile SocketChannel channel;
    private NioClient client;

    @Before
    public void start() throws Exception {
        server = PushServer.start();
        client = new NioClient(new ConnectionListener() {
            public void onConnected(SocketChannel socketChannel) {
                channel = socketChannel;
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onMessages(List messages) {
                for (Object m : messages) {
                    events.add("message " + ((PushMessage) m).getProperty("id"));
                }
            }

            public void onMessageSent(PushMessage message, boolean success) {
                events.add("sent " + message.getOpCode());
            }
        }, new MessageParser());
    }

    @After
    public void stop() throws Exception {
        client.stop();
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void itSendsReceivesAndReportsAServerSideClose() throws Exception {
        client.connect(new InetSocketAddress("127.0.0.1", server.port));
        await(() -> events.contains("connected"));
        PushMessage alias = new PushMessage((short) 5, (short) 6);
        alias.putProperty("id", "a1");
        alias.putProperty("alias", "me");
        client.queueMessage(channel, alias);
        await(() -> events.contains("message a1"));
        assertEquals("me", server.received.get(0).properties.get("alias"));
        assertTrue(events.contains("sent 6"));

        server.push(Collections.singletonMap("id", "p1"), "{}");
        server.closeClient();
        await(() -> events.contains("disconnected"));
        assertTrue(events.contains("message p1"));
    }

    @Test
    public void aTaskWithoutReplyTimesOut() throws Exception {
        server.silent = true;
        client.connect(new InetSocketAddress("127.0.0.1", server.port));
        await(() -> events.contains("connected"));
        PushMessage request = new PushMessage((short) 5, (short) 6);
        request.putProperty("id", "t1");
        ScheduledTask task = ScheduledTask.create(request);
        task.delay = 100;
        task.listener = (taskId, timedOut) -> events.add("timeout " + taskId);
        client.schedule(task);
        ScheduledTask other = ScheduledTask.create(request);
        other.taskId = "t2";
        client.schedule(other);
        client.cancelTask("t2");
        client.queueMessage(channel, request);
        await(() -> events.contains("timeout t1"));
        assertTrue(!events.contains("timeout t2"));
    }
}
