package com.qihoo.sdk.report.header;

import android.content.Context;

import com.qihoo.qpush.report.AbTestTag;
import com.qihoo.qpush.report.social.PlatformData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The JSON records of the report protocol: events, pages, errors and social events.
 */
public final class EventBuilder {

    /** An event: id, label, attributes, value, page and A/B tag at time. */
    public static JSONObject build(Context context, String event, String label, Map properties, int value,
                                   String page, AbTestTag abTestTag, long time) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", event);
        json.put("label", label);
        if (properties != null) {
            json.put("attrs", new JSONObject(properties));
        }
        json.put("value", value);
        json.put("page", page);
        json.put("ab", abTestTag == null ? null : abTestTag.name());
        json.put("ti", time);
        return json;
    }

    public static JSONObject buildPage(String page, long startTime, long endTime, long duration, String extensions,
                                       String label, long value, String referrer, AbTestTag abTestTag) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("start", startTime);
        json.put("end", endTime);
        json.put("du", duration);
        json.put("ext", extensions);
        json.put("label", label);
        json.put("value", value);
        json.put("ref", referrer);
        json.put("ab", abTestTag == null ? null : abTestTag.name());
        return json;
    }

    public static JSONObject buildError(String error, Context context, String type) {
        JSONObject json = new JSONObject();
        JsonUtil.putValue(json, "error", error);
        JsonUtil.putValue(json, "type", type);
        JsonUtil.putValue(json, "ti", System.currentTimeMillis());
        return json;
    }

    public static JSONObject buildSocial(PlatformData data) throws JSONException {
        JSONObject json = new JSONObject(data.values);
        json.put("pl", data.platform);
        json.put("ti", System.currentTimeMillis());
        return json;
    }
}
