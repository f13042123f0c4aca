package com.qihoo.pushsdk.utils;

import android.content.Context;

import com.qihoo.pushsdk.PushSdkWorker;

/**
 * The push part's context.
 */
public class AppContext {

    public static Context getContext() {
        return PushSdkWorker.getContext();
    }
}
