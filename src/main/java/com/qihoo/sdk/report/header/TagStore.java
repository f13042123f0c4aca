package com.qihoo.sdk.report.header;

import android.content.Context;

/**
 * Tags and other values that the app or the uploader set (tag, tag1..tag10, uid, A/B test, the
 * last network failure, the last server address), kept in PrefsStore.
 */
public final class TagStore {

    public static String getValue(Context context, String key, String defaultValue) {
        return PrefsStore.getPref(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PrefsStore.setPref(context, key, value);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return PrefsStore.getPref(context, key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        PrefsStore.setPref(context, key, value);
    }

    public static void remove(Context context, String key) {
        PrefsStore.remove(context, key);
    }

    /** A value of the named tag group, such as "QH_SDK_M2". */
    public static String getTagValue(String group, Context context, String key, String defaultValue, boolean shared) {
        return PrefsStore.getPref(context, group + "_" + key, defaultValue);
    }

    public static void setTagValue(String group, Context context, String key, String value, boolean shared) {
        PrefsStore.setPref(context, group + "_" + key, value);
    }

    /** The ten extra tags, tag1 to tag10 (null where unset). */
    public static String[] getAllTags(Context context) {
        String[] tags = new String[10];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = getValue(context, "tag" + (i + 1), null);
        }
        return tags;
    }
}
