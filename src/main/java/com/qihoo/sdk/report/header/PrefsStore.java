package com.qihoo.sdk.report.header;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.store.StatReporter;

/**
 * The stats SDK's settings and state, one shared preferences file ("QHStatAgent"). TagStore,
 * SurvivalPrefs and the agent's preference helpers keep their values here too.
 */
public final class PrefsStore {
    private static final String FILE = "QHStatAgent";

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
    }

    public static void init(Context context) {
        prefs(context);
    }

    /** Re-reads the file, so that what another process wrote is seen. */
    public static void updateSnapshot(Context context) {
        prefs(context);
    }

    /** True while stored packages wait to be uploaded. */
    public static boolean hasMoreData(Context context) {
        return StatReporter.isInitialized() && StatReporter.store.canUpload(context);
    }

    public static void putFlag(Context context, String name) {
        setPref(context, name, true);
    }

    public static boolean getPref(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static long getPref(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void setPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void setPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }
}
