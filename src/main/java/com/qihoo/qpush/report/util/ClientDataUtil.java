package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.HeaderBuilder;

import org.json.JSONObject;

/**
 * The client data is the header that HeaderBuilder keeps for each app key.
 */
public class ClientDataUtil {

    public static JSONObject build(Context context, String appKey, boolean refresh) {
        if (refresh) {
            HeaderBuilder.refreshHeader(context);
        }
        return HeaderBuilder.getHeader(context, appKey);
    }

    public static void update(Context context, String appKey, String key, Object value) {
        HeaderBuilder.setHeaderValue(context, appKey, key, value);
    }

    public static void update(Context context, String tag, QHStatAgent.ExtraTagIndex index, Object unused) {
        HeaderBuilder.setTag(context, tag, index.ordinal());
    }

    /** A value of the header's "ext" part. */
    public static void setValue(String appKey, String key, Object value) {
        HeaderBuilder.setCachedValue(appKey, key, value);
    }
}
