package com.qihoo.pushsdk.net;

import java.nio.channels.SocketChannel;

/**
 * A change for the selector thread: type 1 registers the channel, type 2 changes its interest.
 */
class ChannelRequest {
    final SocketChannel channel;
    final int type;
    final int ops;

    ChannelRequest(SocketChannel channel, int type, int ops) {
        this.channel = channel;
        this.type = type;
        this.ops = ops;
    }
}
