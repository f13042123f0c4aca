package com.qihoo.sdk.report.startup;

import android.content.Context;

import com.qihoo.sdk.report.header.SdkConfig;

import org.json.JSONObject;

/**
 * The sending side of the SDK, over Uploader.
 */
public final class ServiceFacade {

    public static synchronized void init(Context context) {
        if (!isInitialized()) {
            SdkConfig.initConfig(context);
            Uploader.init(context);
        }
    }

    public static boolean isInitialized() {
        return Uploader.hasProtocols();
    }

    /** Sends at once; false when it was not sent. */
    public static boolean send(Context context, JSONObject data) {
        return Uploader.sendNow(context, data);
    }
}
