package com.qihoo.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.config.ServerConfigManager;
import com.qihoo.pushsdk.config.ServerInfo;
import com.qihoo.pushsdk.connection.ConnectionListener;
import com.qihoo.pushsdk.cx.PushClientAgent;
import com.qihoo.pushsdk.cx.PushTask;
import com.qihoo.pushsdk.cx.QPushInnerService;
import com.qihoo.pushsdk.message.MessageAttachment;
import com.qihoo.pushsdk.message.MessageManager;
import com.qihoo.pushsdk.message.PushMessage;
import com.qihoo.pushsdk.net.NioClient;
import com.qihoo.pushsdk.parser.MessageParser;
import com.qihoo.pushsdk.task.ScheduledTask;
import com.qihoo.qpush.device.DeviceIdentifier;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The push service: connects to the push server that the server list names and hands each pushed
 * message to the app's receiver (through QPushInnerService), with key_on_connected and
 * key_on_disconnected around the connection. The frames it uses:
 * 2 hello (device, pkg), 3 a pushed message (id, title, description, source, jump, action; the
 * content as attachment type 1), 4 the ack of a message (id), 6 set the alias (id, alias; empty
 * unsets it), 7 the alias reply (id, alias, result "ok").
 */
public class PushService implements ConnectionListener {
    private static final short VERSION = 5;
    private static volatile PushService current;

    private final Context context;
    private NioClient client;
    private volatile SocketChannel channel;
    private int nextId;

    private PushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushService current() {
        return current;
    }

    /** Starts the service: the server list names the server to connect to. */
    public static synchronized PushService start(Context context) {
        if (current == null) {
            current = new PushService(context);
            ServerConfigManager.getInstance(current.context).loadConfig(new ServerConfigManager.ConfigListener() {
                @Override
                public void onConfigLoad(com.qihoo.pushsdk.config.ServerRecord record, ServerInfo server, boolean result, int error, boolean force) {
                    if (result && server != null) {
                        current.connect(server.getHost(), server.getPort());
                    }
                }
            }, false);
        }
        return current;
    }

    public synchronized void connect(String host, int port) {
        if (client == null) {
            client = new NioClient(this, new MessageParser());
        }
        client.connect(new InetSocketAddress(host, port));
    }

    public boolean isConnected() {
        return channel != null;
    }

    private synchronized String newId() {
        return "c" + (++nextId);
    }

    private void send(PushMessage message) {
        SocketChannel open = channel;
        if (open != null) {
            client.queueMessage(open, message);
        }
    }

    @Override
    public void onConnected(SocketChannel socketChannel) {
        channel = socketChannel;
        PushMessage hello = new PushMessage(VERSION, (short) 2);
        hello.putProperty("device", DeviceIdentifier.getDeviceId(context, DeviceIdentifier.IdType.AndroidID).replace(':', '_'));
        hello.putProperty("pkg", context.getPackageName());
        send(hello);
        deliver("key_on_connected", model(null));
    }

    @Override
    public void onDisconnected() {
        channel = null;
        deliver("key_on_disconnected", model(null));
    }

    @Override
    public void onMessages(List messages) {
        for (Object item : messages) {
            PushMessage message = (PushMessage) item;
            if (message.getOpCode() == 3) {
                PushMessageModel model = model(message);
                PushMessage ack = new PushMessage(VERSION, (short) 4);
                ack.putProperty("id", model.messageId);
                send(ack);
                deliver("key_receive_through_message", model);
            } else if (message.getOpCode() == 7) {
                client.cancelTask(message.getProperty("id"));
                String alias = message.getProperty("alias");
                PushClientAgent.getInstance().aliasChanged(context, TextUtils.isEmpty(alias) ? null : alias,
                        "ok".equals(message.getProperty("result")));
            }
        }
    }

    @Override
    public void onMessageSent(PushMessage message, boolean success) {
    }

    /** Sends the alias (null unsets it); the reply, or its absence, is told to the app. */
    public void setAlias(final String alias) {
        PushMessage request = new PushMessage(VERSION, (short) 6);
        request.putProperty("id", newId());
        request.putProperty("alias", alias == null ? "" : alias);
        ScheduledTask task = ScheduledTask.create(request);
        task.listener = new ScheduledTask.Listener() {
            @Override
            public void onTimeout(String taskId, boolean timedOut) {
                PushClientAgent.getInstance().aliasChanged(context, alias, false);
            }
        };
        client.schedule(task);
        send(request);
    }

    private static PushMessageModel model(PushMessage message) {
        PushMessageModel model = new PushMessageModel();
        model.messageSource = "qihoo";
        if (message != null) {
            model.messageId = message.getProperty("id");
            model.title = message.getProperty("title");
            model.description = message.getProperty("description");
            model.jumpData = message.getProperty("jump");
            if (!TextUtils.isEmpty(message.getProperty("source"))) {
                model.messageSource = message.getProperty("source");
            }
            try {
                model.laterAction = Integer.parseInt(message.getProperty("action"));
            } catch (NumberFormatException e) {
                model.laterAction = 0;
            }
            for (MessageAttachment attachment : message.getAttachments()) {
                if (attachment.type == 1) {
                    model.content = new String(attachment.content, StandardCharsets.UTF_8);
                }
            }
        }
        return model;
    }

    private void deliver(final String type, final PushMessageModel model) {
        MessageManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                QPushInnerService.enqueue(context, new PushTask(new QPushMessageReceiver(),
                        new Intent().putExtra("key_message_type", type).putExtra("key_message", model)));
            }
        });
    }
}
