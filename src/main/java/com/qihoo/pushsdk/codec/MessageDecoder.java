package com.qihoo.pushsdk.codec;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Turns the bytes read from the push connection into PushMessages; bytes of an unfinished frame
 * are kept for the next read until reset.
 */
public interface MessageDecoder {
    List parse(ByteBuffer buffer, int bytesRead);

    void reset();
}
