package com.qihoo.pushsdk.connection;

import com.qihoo.pushsdk.message.PushMessage;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * What happens on a push connection.
 */
public interface ConnectionListener {
    void onConnected(SocketChannel channel);

    void onDisconnected();

    /** The PushMessages that arrived. */
    void onMessages(List messages);

    void onMessageSent(PushMessage message, boolean success);
}
