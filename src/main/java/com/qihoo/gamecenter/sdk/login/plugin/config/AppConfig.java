/*
 * Holds process-wide settings: font sizes that start as plain defaults and are replaced once by
 * display-scaled values, plus endpoint URLs and mode flags fixed during class initialization. The
 * size fields are mutable statics, so code that reads them before initFontSizes runs gets the
 * unscaled defaults. After the first call, later calls change nothing, even with a different
 * activity.
 */
package com.qihoo.gamecenter.sdk.login.plugin.config;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.env.EnvConfig;

public class AppConfig {
    /**
     * Unscaled defaults, used until initFontSizes replaces them.
     */
    public static float fontSize24 = 24.0f;
    public static float fontSize22 = 22.0f;
    public static float fontSize20 = 20.0f;
    public static float fontSize18 = 18.0f;
    public static float fontSize17 = 17.0f;
    public static float fontSize16Dot7 = 16.7f;
    public static float fontSize16 = 16.0f;
    public static float fontSize13Dot3 = 13.3f;

    public static float fontSize12 = 12.0f;

    public static float fontSize14 = 14.0f;

    public static float fontSize15 = 15.0f;

    public static float fontSize14Dot7 = 14.7f;

    public static float fontSize36 = 36.0f;
    /**
     * EnvConfig.isTestEnv() is read once, during class initialization, so a later change of
     * environment does not switch these URLs.
     */
    public static final String relationUrl = EnvConfig.isTestEnv() ? "http://relation.test.games.example/11" : "http://relation.games.example/11";
    public static final String apiUrl = EnvConfig.isTestEnv() ? "http://api.test.games.example/10" : "http://api.games.example/10";
    public static final String relationUserMeUrl = EnvConfig.isTestEnv() ? "http://relation.test.games.example/9/user/me" : "http://relation.games.example/9/user/me";
    public static final String gameCenterUrl = EnvConfig.isTestEnv() ? "http://test1.store.games.example" : "http://store.games.example";
    public static final boolean testMode = EnvConfig.isTestEnv();
    public static boolean flag = false;
    /**
     * "SOCIAL_PAY" upper-cased stays "SOCIAL_PAY", which contains both "SOCIAL" and "PAY", so this
     * flag and payEnabled both come out true.
     */
    public static final boolean socialEnabled = "SOCIAL_PAY".toUpperCase().contains("SOCIAL");
    public static final boolean payEnabled = "SOCIAL_PAY".toUpperCase().contains("PAY");
    public static final String giftUrl = EnvConfig.isTestEnv() ? "http://next.test.games.example/6/tui/minegamegift?diyorder=1&from=dtchajian&pname=" : "http://next.games.example/6/tui/minegamegift?diyorder=1&from=dtchajian&pname=";
    /**
     * Guards initFontSizes so each size is scaled at most once and never scaled twice.
     */
    private static boolean sizesInitialized = false;

    // Scales the default sizes for the activity's display, only on the first call.
    public static void initFontSizes(Activity context) {
        if (!sizesInitialized) {
            // Set before any scaling, so if scaleSize throws partway, the remaining fields keep
            // their defaults and no later call retries.
            sizesInitialized = true;
            // Each size is scaled from its literal default, not from the field's current value.
            fontSize24 = PluginUtils.scaleSize(context, 24.0f);
            fontSize22 = PluginUtils.scaleSize(context, 22.0f);
            fontSize20 = PluginUtils.scaleSize(context, 20.0f);
            fontSize18 = PluginUtils.scaleSize(context, 18.0f);
            fontSize17 = PluginUtils.scaleSize(context, 17.0f);
            fontSize16Dot7 = PluginUtils.scaleSize(context, 16.7f);
            fontSize16 = PluginUtils.scaleSize(context, 16.0f);
            fontSize13Dot3 = PluginUtils.scaleSize(context, 13.3f);
            fontSize12 = PluginUtils.scaleSize(context, 12.0f);

            fontSize14 = PluginUtils.scaleSize(context, 14.0f);

            fontSize15 = PluginUtils.scaleSize(context, 15.0f);

            fontSize14Dot7 = PluginUtils.scaleSize(context, 14.7f);

            fontSize36 = PluginUtils.scaleSize(context, 36.0f);
        }
    }
}
