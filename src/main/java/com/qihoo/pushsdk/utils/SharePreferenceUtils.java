package com.qihoo.pushsdk.utils;

import android.content.Context;

import com.qihoo.pushsdk.sphelper.SpProviderHelper;

/**
 * The push part's settings, shared by its processes through SpProviderHelper.
 */
public class SharePreferenceUtils {
    private static final SharePreferenceUtils instance = new SharePreferenceUtils();

    public static SharePreferenceUtils getInstance(Context context) {
        SpProviderHelper.init(context);
        return instance;
    }

    /** The server list comes from the open API. */
    public boolean getSupportOpenApi() {
        return SpProviderHelper.getBoolean("support_open_api", false);
    }

    /** The Umeng channel is switched on. */
    public boolean getUmengOpenStatus() {
        return SpProviderHelper.getBoolean("umeng_open_status", false);
    }

    public long getGetuiAliveEventTime() {
        return SpProviderHelper.getLong("alive_time_getui", 0L);
    }

    public void setGetuiAliveEventTime(long time) {
        SpProviderHelper.setLong("alive_time_getui", time);
    }

    public long getJiguangAliveEventTime() {
        return SpProviderHelper.getLong("alive_time_jiguang", 0L);
    }

    public void setJiguangAliveEventTime(long time) {
        SpProviderHelper.setLong("alive_time_jiguang", time);
    }

    public long getUmengAliveEventTime() {
        return SpProviderHelper.getLong("alive_time_umeng", 0L);
    }

    public void setUmengAliveEventTime(long time) {
        SpProviderHelper.setLong("alive_time_umeng", time);
    }
}
