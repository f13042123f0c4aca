/*
 * Small helpers for reading and writing org.json objects. Several of them place a field under a
 * nested "ext" object that they create on demand. The writers report whether the write happened
 * instead of throwing, and the readers fall back to a supplied default on a missing key, a null
 * object or an error.
 */
package com.qihoo.sdk.report.header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Json 工具类
 *
 */
public final class JsonUtil {
    /**
     * Appends value to the array under key, creating the array when the key is absent. If the key
     * holds something other than an array, getJSONArray throws and false is returned.
     */
    public static boolean addToArray(JSONObject json, String key, JSONObject value) {
        JSONArray jsonArray;
        try {
            if (!json.has(key)) {
                jsonArray = new JSONArray();
                json.put(key, jsonArray);
            } else {
                jsonArray = json.getJSONArray(key);
            }
            jsonArray.put(value);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * A null json returns false. In org.json, putting a null value removes the key, and the header
     * code relies on this to clear fields.
     */
    public static boolean putValue(JSONObject json, String key, Object value) {
        if (json != null) {
            try {
                json.put(key, value);
                return true;
            } catch (Throwable th) {
                return false;
            }
        }
        return false;
    }

    /**
     * The default comes back when json is null, has no "ext", ext lacks the key, or ext is not an
     * object.
     */
    public static String getExtString(JSONObject json, String key, String defaultString) {
        try {
            if (json != null && json.has("ext")) {
                defaultString = getString(json.getJSONObject("ext"), key, defaultString);
            }
        } catch (Throwable th) {
        }

        return defaultString;
    }

    /**
     * Creates ext on first use, so json has an ext object afterwards. When ext exists but is not
     * an object, the exception leaves written false.
     */
    public static boolean putExtValue(JSONObject json, String key, Object value) {
        JSONObject ext;
        boolean written = false;
        if (json != null) {
            try {
                if (!json.has("ext")) {
                    ext = new JSONObject();
                    json.put("ext", ext);
                } else {
                    ext = json.getJSONObject("ext");
                }
                written = putValue(ext, key, value);
            } catch (Throwable th) {
            }
        }

        return written;
    }

    /**
     * Writes into the "ext" of the child object named child, and only when that child already
     * exists.
     */
    public static boolean putNestedValue(JSONObject json, String child, String key, Object value) {
        boolean written = false;
        if (json != null) {
            try {
                if (json.has(child)) {
                    written = putExtValue(json.getJSONObject(child), key, value);
                }
            } catch (Throwable th) {
            }
        }
        return written;
    }

    /**
     * Only a key that is present replaces the default. A read error is logged and the default is
     * kept.
     */
    public static String getString(JSONObject json, String key, String defaultString) {
        try {
            if (json != null && json.has(key)) {
                defaultString = json.getString(key);
            }
        } catch (Throwable th) {
            CommonUtil.logError("JSONUtil", "", th);
        }
        return defaultString;
    }

    /**
     * A key that is present but cannot be read as a number is logged, and the default is kept.
     */
    public static Long getLong(JSONObject json, String key, Long defaultLong) {
        try {
            if (json != null && json.has(key)) {
                defaultLong = json.getLong(key);
            }
        } catch (Throwable th) {
            CommonUtil.logError("JSONUtil", "", th);
        }
        return defaultLong;
    }
}
