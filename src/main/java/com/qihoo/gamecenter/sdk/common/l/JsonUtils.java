package com.qihoo.gamecenter.sdk.common.l;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads: a null object or a missing key gives null (0 for getInt).
 */
public class JsonUtils {

    public static String getString(JSONObject json, String key) {
        return json == null ? null : json.optString(key, null);
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }
}
