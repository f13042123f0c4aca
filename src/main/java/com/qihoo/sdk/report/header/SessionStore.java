package com.qihoo.sdk.report.header;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Session counters and the current session id, in the preferences file named by the caller
 * ("QH_SDK_sessionID"): TotalSession counts every session, TodaySession those of today.
 */
public final class SessionStore {
    public static final String STORE = "QH_SDK_sessionID";

    public static long getSessionValue(Context context, String store, String key) {
        return context.getSharedPreferences(store, Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public static String getSessionId(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("SessionId", null);
    }

    /** Starts a session: a new id, and both counters raised (today's from 0 on a new day). */
    public static synchronized String newSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        long day = System.currentTimeMillis() / 86400000L;
        long today = prefs.getLong("Day", -1L) == day ? prefs.getLong("TodaySession", 0L) : 0L;
        String id = UUID.randomUUID().toString();
        prefs.edit().putString("SessionId", id).putLong("Day", day).putLong("TodaySession", today + 1)
                .putLong("TotalSession", prefs.getLong("TotalSession", 0L) + 1).commit();
        return id;
    }
}
