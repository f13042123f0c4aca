package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.TagStore;

/**
 * The agent's stored settings and tags, in the SDK's PrefsStore and TagStore.
 */
public class ReportPrefs {

    public static void putString(Context context, String key, String value) {
        TagStore.putString(context, key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return TagStore.getValue(context, key, defaultValue);
    }

    public static void remove(Context context, String key) {
        TagStore.remove(context, key);
    }

    /** Extra tag index i1..i10 is tag1..tag10. */
    public static void putExtraTag(Context context, String tag, QHStatAgent.ExtraTagIndex index) {
        TagStore.putString(context, "tag" + (index.ordinal() + 1), tag);
    }

    /** Re-reads the stored settings. */
    public static void reload() {
        if (SdkConfig.getAppContext() != null) {
            PrefsStore.updateSnapshot(SdkConfig.getAppContext());
        }
    }
}
