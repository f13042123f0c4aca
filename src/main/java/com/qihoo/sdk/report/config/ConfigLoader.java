package com.qihoo.sdk.report.config;

import android.content.Context;

import com.qihoo.sdk.report.header.SdkConfig;

public final class ConfigLoader {

    /** Loads the SDK's stored configuration (once per process). */
    public static void load(Context context) {
        SdkConfig.initConfig(context);
    }
}
