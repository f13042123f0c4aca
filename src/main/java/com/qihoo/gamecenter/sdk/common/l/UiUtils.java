package com.qihoo.gamecenter.sdk.common.l;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class UiUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The app's version code from its manifest, 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The manifest's meta-data "appkey", "" when missing. */
    public static String getAppKey(Context context) {
        Object value = metaData(context, "appkey");
        return value == null ? "" : String.valueOf(value);
    }

    /** The manifest's meta-data "appid", 0 when missing. */
    public static int getAppId(Context context) {
        Object value = metaData(context, "appid");
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static Object metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            return data == null ? null : data.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Shows an error message; when asked, the activity that showed it closes. */
    public static void showError(Context context, int errorCode, String errorMessage, boolean shouldFinish) {
        Logger.error("UiUtils", "error ", errorCode, ": ", errorMessage);
        Toaster.showToast(context, errorMessage);
        if (shouldFinish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
