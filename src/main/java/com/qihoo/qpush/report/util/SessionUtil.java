package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.sdk.report.header.JsonUtil;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.SessionStore;
import com.qihoo.sdk.report.store.StatReporter;

import org.json.JSONObject;

/**
 * Sessions: a resume after more than the continue time (SdkConfig) since the last end starts a
 * new one; a session's end is stored as a terminate record.
 */
public class SessionUtil {

    public static String getSessionId(Context context) {
        return SessionStore.getSessionId(context);
    }

    public static void saveSessionEnd(Context context, long endTime) {
        PrefsStore.setPref(context, "SessionEnd", endTime);
    }

    /** True (and a new session) when startTime is past the continue time of the last end. */
    public static Boolean checkResume(Context context, long startTime) {
        long lastEnd = PrefsStore.getPref(context, "SessionEnd", 0L);
        if (SessionStore.getSessionId(context) == null || startTime - lastEnd > SdkConfig.getContinueSessionMillis(context)) {
            SessionStore.newSession(context);
            return true;
        }
        return false;
    }

    public static void saveSession(Context context, String page, long duration, long endTime) {
        JSONObject session = new JSONObject();
        JsonUtil.putValue(session, "si", getSessionId(context));
        JsonUtil.putValue(session, "page", page);
        JsonUtil.putValue(session, "du", duration);
        JsonUtil.putValue(session, "end", endTime);
        StatReporter.reportTerminate(context, session);
    }
}
