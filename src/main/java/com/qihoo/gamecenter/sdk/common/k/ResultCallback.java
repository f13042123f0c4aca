package com.qihoo.gamecenter.sdk.common.k;

import android.content.Context;

/**
 * Receives a task's reply on the main thread.
 */
public abstract class ResultCallback {
    public abstract void handleResult(String result, Context context);
}
