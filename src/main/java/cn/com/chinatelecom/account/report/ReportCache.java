package cn.com.chinatelecom.account.report;

import android.content.Context;

/**
 * Keeps the report records that could not be sent (already encrypted) until the next send.
 */
public class ReportCache {
    private static final String PREFS = "ct_report_cache";
    private static final String KEY = "records";

    public static String load(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static void save(Context context, String records) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, records).commit();
    }
}
