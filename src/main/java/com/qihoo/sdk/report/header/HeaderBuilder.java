/*
 * Builds and caches, per app key, a JSON header of device, app, session and setting fields for
 * reported data. createHeader assembles a full object. getOrCreateHeader caches it in headerCache,
 * and on each read it refreshes the time, fills device ids left blank and adds the test name and
 * the last saved user id before handing back a copy. The setters write into the cached object, so
 * they only take effect once a header for that key exists. isSameHeader compares two headers field
 * by field to decide whether they count as the same.
 */
package com.qihoo.sdk.report.header;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 *
 * 头信息
 *
 */
public final class HeaderBuilder {

    /**
     * Holds one header per app key; getOrCreateHeader and the writers here are synchronized on the
     * class, so they touch the map and the cached objects one at a time.
     */
    public static HashMap headerCache = new HashMap();

    /**
     * Writes one top-level field of the cached header, or removes it when the value ends up null.
     * For "tag" the value is dropped unless limit flag 8 is on, and for "u" unless flag 6 is on,
     * so a disabled field is cleared instead of set. Nothing happens if no header is cached for
     * appkey, and any error is logged rather than thrown.
     */
    public static synchronized void setHeaderValue(Context context, String appkey, String key, Object value) {
        try {
            if (headerCache.containsKey(appkey)) {
                boolean isTag = key.equals("tag");
                boolean isUid = key.equals("u");
                if (isTag || isUid) {
                    ControlFlag controlflag = SdkConfig.getLimitFlag(context);
                    if (isTag && !controlflag.isEnabled(8)) {
                        value = null;
                    } else if (isUid && !controlflag.isEnabled(6)) {
                        value = null;
                    }
                }
                JSONObject header = (JSONObject) headerCache.get(appkey);
                JsonUtil.putValue(header, key, value);
            }
        } catch (Throwable th) {
            CommonUtil.logError("Header", "", th);
        }
    }

    /**
     * Writes into the "ext" object of the cached header. With no header cached for appkey, the
     * lookup yields null and putExtValue writes nothing. A null value removes the key from ext.
     */
    public static synchronized void setCachedValue(String appkey, String key, Object value) {
        try {
            JSONObject header = (JSONObject) headerCache.get(appkey);
            JsonUtil.putExtValue(header, key, value);
        } catch (Throwable th) {
            CommonUtil.logError("Header", "", th);
        }
    }

    /**
     * Each call returns a fresh copy, so callers may edit the result without touching the cache.
     * It returns null when context or appkey is null.
     */
    public static JSONObject getHeader(Context context, String appkey) {
        return getOrCreateHeader(context, appkey);
    }

    private static synchronized JSONObject getOrCreateHeader(Context context, String appkey) {
        JSONObject header = null;
        if (context != null && appkey != null) {

            //获取Header
            if (!headerCache.containsKey(appkey)) {
                // createHeader runs while the class lock is held, so two threads cannot build and
                // store a header for the same key at the same time.
                headerCache.put(appkey, createHeader(context, appkey));
            }
            header = (JSONObject) headerCache.get(appkey);

            // 更新动态数据
            try {
                if (header != null) {
                    // In safe model no device ids are added here. Otherwise an id that is missing
                    // or empty in the cached header is looked up again, so a blank id from
                    // creation time can be filled later. If the header has no "ext" object,
                    // extJson is null and fillDeviceId swallows the resulting error, leaving "sid"
                    // unset.
                    if (!QHConfig.isSafeModel(context)) {
                        JSONObject extJson = header.optJSONObject("ext");
                        fillDeviceId(context, header, QHDevice.DataType.IMEI, "m1");
                        fillDeviceId(context, extJson, QHDevice.DataType.SerialNo, "sid");
                    }
                    // The cached header's "ti" is replaced on every read, so each returned copy
                    // carries the time of that call.
                    header.put("ti", CommonUtil.getTimestamp());
                }
            } catch (Throwable th) {
            }

            // 记录ABTest标识
            try {
                if (QHStatAgent.qhABTestAPI != null) {
                    String test = QHStatAgent.qhABTestAPI.getTest(context);
                    // An empty or null test name removes "test" from ext rather than storing an
                    // empty string.
                    JsonUtil.putExtValue(header, "test", TextUtils.isEmpty(test) ? null : test);
                }
            } catch (Throwable th) {
            }

            // 获取上次记录的用户ID
            if (SdkConfig.getLimitFlag(context).isEnabled(6)) {
                // The stored user id and provider are written onto the cached object itself,
                // overriding "u" from creation time. A preference that is not set gives null,
                // which removes the key.
                try {
                    String uid = PrefsStore.getPref(context, "uid", null);
                    String accountProvider = PrefsStore.getPref(context, "uid_provider", null);
                    JsonUtil.putValue(header, "u", uid);
                    JsonUtil.putValue(header, "account_provider", accountProvider);
                } catch (Throwable th) {
                }
            }

            // 生成新对象，避免外部修改影响原来的配置
            try {
                // Reparsing the serialized text yields a deep copy that is detached from the
                // cache. If that fails, the cached object itself is returned.
                header = new JSONObject(header.toString());
            } catch (Throwable th) {
                CommonUtil.logError("Header", "", th);
            }
        }
        return header;
    }

    /**
     * Copies every header field into json unless json already has that key, so values already in
     * the event win. "ext" is copied as one value and is not merged key by key. If no header can
     * be built (null context or appkey), the error is caught and json is left unchanged.
     */
    public static void mergeHeader(Context context, String appkey, JSONObject json) {
        if (json != null) {
            try {
                // 将headers合并至json中
                JSONObject header = getOrCreateHeader(context, appkey);
                Iterator keys = header.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (!json.has(key)) {
                        json.put(key, header.get(key));
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Sets key only when json lacks it or holds an empty string, and only to a non-empty id. An
     * existing id is therefore never overwritten, and a failed lookup leaves the field absent.
     */
    private static void fillDeviceId(Context context, JSONObject json, QHDevice.DataType dataType, String key) {
        try {
            String value = json.optString(key, null);
            if (TextUtils.isEmpty(value)) {
                value = QHDevice.getDeviceId(context, dataType);
                if (!TextUtils.isEmpty(value)) {
                    json.put(key, value);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the header for the context's own app key and replaces the cached one. Values added
     * later through the setters, such as "se" or "test", are not in the new object until set
     * again.
     */
    public static synchronized void refreshHeader(Context context) {
        String appkey = CommonUtil.getAppKey(context);
        if (appkey != null) {
            headerCache.put(appkey, createHeader(context, appkey));
        }
    }

    /**
     * Builds a new header from scratch and does not read or write the cache. A null context
     * returns an empty object. If any step throws, the fields written so far are returned, so the
     * result may be partial.
     */
    public static JSONObject createHeader(Context context, String appkey) {
        JSONObject header = new JSONObject();
        if (context == null) {
            CommonUtil.logError("Header", "createHeader时context对象为空");
            return header;
        }
        Context appContext = context;
        try {
            SdkConfig.init(context);
            appContext = SdkConfig.resolveContext(context);
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            ControlFlag controlflag = SdkConfig.getLimitFlag(appContext);

            //取得IMSI
            String imsi = CommonUtil.getImsi(appContext);
            String operator = null;
            // operator stays null when there is no telephony service and becomes an empty string
            // if reading the SIM operator throws. Either value is passed on to getOperatorCode
            // when flag 1 is set.
            if (telephonyManager != null) {
                try {
                    operator = telephonyManager.getSimOperator();
                } catch (Throwable th) {
                    operator = "";
                }
            }

            // Each ControlFlag check gates one optional field. When the numbered flag is off, that
            // field is not written at all.
            if (controlflag.isEnabled(0)) {
                JsonUtil.putValue(header, "mo", Build.MODEL);
            }
            // Header固定数据写入
            JsonUtil.putValue(header, "vc", CommonUtil.getVersionCode(appContext));
            JsonUtil.putValue(header, "sv", "2.16.7_1aaf24f5");
            header.put("ti", CommonUtil.getTimestamp());
            header.put("os", "android");
            // Screen size as width x height in pixels; for example, 1080 and 1920 give
            // "1080x1920".
            header.put("sc", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            header.put("ov", CommonUtil.getOsVersion());

            // In safe model, neither the IMSI nor the two QHDevice ids are written.
            // getOrCreateHeader applies the same rule when it refills the ids.
            if (!QHConfig.isSafeModel(appContext)) {
                if (controlflag.isEnabled(9)) {
                    header.put("im", imsi);
                }
                // "m1" is written even when the lookup returns null, which leaves it absent. The
                // serial number goes into ext, and only when it is non-empty.
                header.put("m1", QHDevice.getDeviceId(appContext, 20));
                String serialNo = QHDevice.getDeviceId(appContext, 2);
                if (!TextUtils.isEmpty(serialNo)) {
                    JsonUtil.putExtValue(header, "sid", serialNo);
                }
            }

            header.put("m2", CommonUtil.getDeviceKey(appContext));

            //AAID
            JsonUtil.putExtValue(header, "aaid", CommonUtil.getAaid(appContext));

            if (controlflag.isEnabled(13)) {
                header.put("cp", CommonUtil.getCpuType());
            }
            header.put("sn", 0);

            // 引入会话统计变量
            header.put("ls", SessionStore.getSessionValue(appContext, "QH_SDK_sessionID", "TotalSession"));
            header.put("ts", SessionStore.getSessionValue(appContext, "QH_SDK_sessionID", "TodaySession"));
            if (controlflag.isEnabled(3)) {
                header.put("bo", Build.BOARD);
            }
            // "ct" is wall-clock milliseconds at build time and stays fixed in the cache, while
            // "ti" is refreshed on every read.
            header.put("ct", System.currentTimeMillis());
            if (controlflag.isEnabled(1)) {
                header.put("op", CommonUtil.getOperatorCode(operator));
            }
            if (controlflag.isEnabled(2)) {
                header.put("co", Locale.getDefault().getCountry());
            }
            header.put("n", CommonUtil.getNetworkName(appContext));
            header.put("ne", CommonUtil.getNetworkType(appContext));

            if (controlflag.isEnabled(5)) {
                header.put("mf", Build.MANUFACTURER);
            }
            if (controlflag.isEnabled(4)) {
                header.put("br", Build.BRAND);
            }
            if (controlflag.isEnabled(10)) {
                header.put("la", Locale.getDefault().getLanguage());
            }

            header.put("ch", CommonUtil.getChannel(appContext));
            header.put("pa", appContext.getPackageName());
            header.put("k", appkey);
            // With flag 8 on, the top-level tag and the ten numbered tags in ext are filled. With
            // it off, none are written here, and setHeaderValue also refuses "tag".
            if (controlflag.isEnabled(8)) {
                String value = TagStore.getValue(appContext, "tag", null);
                header.put("tag", value);

                fillTags(appContext, header);
            }
            // Here the user id comes from TagStore. getOrCreateHeader later overwrites it from
            // PrefsStore when flag 6 is on.
            if (controlflag.isEnabled(6)) {
                header.put("u", TagStore.getValue(appContext, "uid", null));
            }
            // "bid" is added only outside manual mode and only with flag 18 on.
            if (!QHConfig.isManualMode(appContext) && controlflag.isEnabled(18)) {
                JsonUtil.putExtValue(header, "bid", CommonUtil.getBundleId(appContext));
            }

            header.put("vn", SdkConfig.getAppVersion());
            header.put("lv", SdkConfig.getLibVersion());

            // 写入地理位置变量
            if (controlflag.isEnabled(14) && controlflag.isEnabled(15)) {
                String latitude = QHConfig.getLatitude();
                String longitude = QHConfig.getLongitude();
                if (latitude != null && longitude != null) {
                    header.put("lt", latitude);
                    header.put("lo", longitude);
                }
            }

            // 写入 ext子集合
            JsonUtil.putExtValue(header, "tz", SdkConfig.getTimeZoneOffsetHours());
            // These two ab-test values are read through SdkConfig.getAppContext() rather than
            // appContext. isSameHeader compares them.
            JsonUtil.putExtValue(header, "abt", TagStore.getValue(SdkConfig.getAppContext(), "AbTestCase", null));
            JsonUtil.putExtValue(header, "ab", TagStore.getValue(SdkConfig.getAppContext(), "AbTestTag", null));
            JsonUtil.putExtValue(header, "as", CommonUtil.getAppSign(appContext));
            JsonUtil.putExtValue(header, "cid", "c2d87631381ae1bf8a92e53caa0bded7247ae7bf");
            return header;

        } catch (Throwable th) {

            // Failures are reported as an error event only when feedback flag 2 is set, but they
            // are always logged.
            if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2)) {
                QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(th), "dcsdk");
            }

            CommonUtil.logError("Header", "", th);
            return header;
        }
    }

    /**
     * 会话结束
     */
    public static synchronized void setSessionEnd(Context context, boolean isEnd) {
        // Sets or clears the session-end marker in ext of the cached header. Passing null removes
        // "se" entirely. isSameHeader treats a changed "se" as a different header, and nothing
        // happens if the app key has no cached header.
        String appkey = CommonUtil.getAppKey(context);
        if (headerCache.containsKey(appkey)) {
            JSONObject header = (JSONObject) headerCache.get(appkey);
            if (isEnd) {
                // 写入会话结束标识
                JsonUtil.putExtValue(header, "se", "1");
            } else {
                // 删除会话结束标识
                JsonUtil.putExtValue(header, "se", null);
            }
        }
    }

    /**
     * Maps a zero-based index to a one-based key: 0 gives "tag1" and 9 gives "tag10".
     */
    private static String tagKey(int index) {
        return "tag" + (index + 1);
    }

    /**
     * subType is zero-based, so subType 2 writes ext "tag3". Only the cached header changes, and
     * only if one exists.
     */
    public static void setTag(Context context, String tag, int subType) {
        String key = tagKey(subType);
        setCachedValue(CommonUtil.getAppKey(context), key, tag);
    }

    /**
     * Copies the first ten stored tags into json's ext as tag1 to tag10, and also writes each into
     * the header already cached for the app key, if any. When createHeader runs from
     * getOrCreateHeader for a key not yet cached, only json receives them.
     */
    private static void fillTags(Context context, JSONObject json) {
        String[] tags = TagStore.getAllTags(context);
        int index = 0;
        while (index < 10) {
            String key = tagKey(index);
            String tag = tags[index];
            setCachedValue(CommonUtil.getAppKey(context), key, tag);
            JsonUtil.putExtValue(json, key, tag);
            index++;
        }
    }

    /**
     * Returns true only when both headers agree on every checked field. The checks stop at the
     * first difference, which is logged, except that a changed "test" or "as" returns false with
     * no log. A missing "k" or "vn" throws, which is caught and yields false. A missing "u", "pa"
     * or ext value counts as an empty string.
     */
    public static boolean isSameHeader(JSONObject json1, long type1, JSONObject json2, long type2) {
        boolean same = false;
        try {
            if (json1 == null || json2 == null) {
                CommonUtil.logInfo("Header", "基础信息为空");
                return same;
            }
            String k1 = json1.getString("k");
            String k2 = json2.getString("k");
            String vn1 = json1.getString("vn");
            String vn2 = json2.getString("vn");
            String u1 = JsonUtil.getString(json1, "u", "");
            String u2 = JsonUtil.getString(json2, "u", "");
            String pa1 = JsonUtil.getString(json1, "pa", "");
            String pa2 = JsonUtil.getString(json2, "pa", "");
            if (!k1.equalsIgnoreCase(k2)) {
                CommonUtil.logInfo("Header", "appkey有变化");
            } else if (!vn1.equalsIgnoreCase(vn2)) {
                CommonUtil.logInfo("Header", "版本已有变化");
            } else if (type1 <= 0 || type2 <= 0 || type1 == type2) {
                if (!u1.equalsIgnoreCase(u2)) {
                    CommonUtil.logInfo("Header", "UserId已有变化");
                } else if (!pa1.equalsIgnoreCase(pa2)) {
                    CommonUtil.logInfo("Header", "PackageName已有变化");
                } else {
                    String abtCase1 = JsonUtil.getExtString(json1, "abt", "");
                    String abtTag1 = JsonUtil.getExtString(json1, "ab", "");
                    String abtCase2 = JsonUtil.getExtString(json2, "abt", "");
                    String abtTag2 = JsonUtil.getExtString(json2, "ab", "");
                    if (!abtCase1.equalsIgnoreCase(abtCase2) || !abtTag1.equalsIgnoreCase(abtTag2)) {
                        CommonUtil.logInfo("Header", "ABTest已有变化");
                    } else {
                        String test1 = JsonUtil.getExtString(json1, "test", "");
                        String test2 = JsonUtil.getExtString(json2, "test", "");
                        if (!test1.equalsIgnoreCase(test2)) {
                            return same;
                        }

                        String as1 = JsonUtil.getExtString(json1, "as", "");
                        String as2 = JsonUtil.getExtString(json2, "as", "");
                        if (!as1.equalsIgnoreCase(as2)) {
                            return same;
                        } else {
                            String se1 = JsonUtil.getExtString(json1, "se", "");
                            String se2 = JsonUtil.getExtString(json2, "se", "");
                            // Unlike the fields above, which ignore case, the session-end marker
                            // must match exactly, and a missing marker only matches another
                            // missing one.
                            if (!se1.equals(se2)) {
                                CommonUtil.logInfo("Header", "数据写入位置发生变化");
                            } else {
                                same = true;
                            }
                        }
                    }
                }
            } else {
                CommonUtil.logInfo("Header", "type已有变化");
            }
        } catch (Throwable th) {

        }
        return same;
    }
}
