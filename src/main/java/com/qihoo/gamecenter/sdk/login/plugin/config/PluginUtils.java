package com.qihoo.gamecenter.sdk.login.plugin.config;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.qihoo.gamecenter.sdk.common.SDKVersion;

public class PluginUtils {

    /** Scales a size made for a 360 dp wide screen to the activity's display. */
    public static float scaleSize(Activity activity, float size) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float shortSideDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        return size * shortSideDp / 360.0f;
    }

    public static String getSdkVersion() {
        return String.valueOf(SDKVersion.SDK_NEW_VERSION_CODE);
    }
}
