package com.qihoo.gamecenter.sdk.login.plugin.config;

import android.content.Context;

public class PrefUtils {
    private static final String PREFS = "gamecenter_sdk_plugin";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
