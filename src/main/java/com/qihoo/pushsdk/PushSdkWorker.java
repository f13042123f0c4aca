package com.qihoo.pushsdk;

import android.content.Context;

/**
 * The push part's context, kept when the push part starts.
 */
public class PushSdkWorker {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
