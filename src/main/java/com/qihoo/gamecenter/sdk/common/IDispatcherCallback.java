package com.qihoo.gamecenter.sdk.common;

/**
 * Receives the answer of an SDK screen, a JSON string, on the main thread.
 */
public interface IDispatcherCallback {
    void onFinished(String data);
}
