package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.sdk.report.header.PrefsStore;

public class PrefUtil {

    public static void initPrefs(Context context) {
        PrefsStore.init(context);
    }

    public static void put(Context context, String key, Object value) {
        if (value instanceof Long) {
            PrefsStore.setPref(context, key, (Long) value);
        } else {
            PrefsStore.setPref(context, key, String.valueOf(value));
        }
    }
}
