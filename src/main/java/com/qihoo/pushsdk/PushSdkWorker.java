package com.qihoo.pushsdk;

import android.content.Context;

/**
 * The push part: its context, kept when it starts, and its push service.
 */
public class PushSdkWorker {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        PushService.start(context);
    }

    public static Context getContext() {
        return context;
    }
}
