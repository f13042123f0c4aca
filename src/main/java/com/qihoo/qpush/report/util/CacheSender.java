package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.sdk.report.upload2.UploadTimer;

/**
 * Sends what the agent has stored.
 */
public class CacheSender {

    public static CacheSender create() {
        return new CacheSender();
    }

    public void send(Context context) {
        UploadTimer.getInstance(context).upload();
    }
}
