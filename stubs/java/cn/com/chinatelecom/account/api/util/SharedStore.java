/*
 * Stand-in for the telecom login SDK's settings store (shared preferences). Called members only.
 */
package cn.com.chinatelecom.account.api.util;

import android.content.Context;

public class SharedStore {
    private static final String PREFS = "ct_account_api";

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
