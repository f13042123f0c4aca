package com.qihoo.sdk.report.header;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times of the background ("survival") reports, kept in PrefsStore.
 */
public final class SurvivalPrefs {

    public enum SurvivalKey {
        StartDate, LastSendDate, SurvivalSendDate, SurvivalSendTime, SurvivalSaveDate
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String key(String name) {
        return "Survival_" + name;
    }

    /** Records today's date under name. */
    public static void markRecorded(Context context, String name) {
        PrefsStore.setPref(context, key(name), today());
    }

    /** True when today's date is recorded under name. */
    public static boolean hasRecord(Context context, String name) {
        return today().equals(PrefsStore.getPref(context, key(name), null));
    }

    /** True when anything is recorded under name. */
    public static boolean contains(Context context, String name) {
        return PrefsStore.contains(context, key(name));
    }

    public static void recordTime(Context context, String name) {
        PrefsStore.setPref(context, key(name), String.valueOf(System.currentTimeMillis()));
    }

    /** True when intervalSeconds have passed since the time recorded under name, or none is. */
    public static boolean isIntervalElapsed(Context context, String name, long intervalSeconds) {
        try {
            long last = Long.parseLong(PrefsStore.getPref(context, key(name), "0"));
            return System.currentTimeMillis() - last >= intervalSeconds * 1000L;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
