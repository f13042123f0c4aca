package com.qihoo.qpush.report.util;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.header.SdkConfig;

/**
 * The agent's context and settings, kept by SdkConfig.
 */
public class ContextUtil {
    /** "dcsdk" errors reported in this process. */
    public static int dcsdkErrorCount = 0;

    public static void init(Context context) {
        SdkConfig.init(context);
    }

    /** Opens the session store once the agent is set up. */
    public static void setupContext(Context context) {
        SdkConfig.initSession(context);
    }

    public static Context getAppContext(Context context) {
        return SdkConfig.resolveContext(context);
    }

    /** The feedback bits that decide which internal errors are reported. */
    public static long getErrorConfig(Context context) {
        return SdkConfig.getFeedback();
    }

    /** The data-gathering switches. */
    public static ControlFlag getSwitches(Context context) {
        return SdkConfig.getLimitFlag(context);
    }

    /** Whether this device is in the sample of method. */
    public static boolean shouldReport(Context context, String method) {
        return SdkConfig.isSampled(context, method);
    }

    public static long getSurvivalInterval(Context context) {
        return SdkConfig.getSurvivalInterval(context);
    }

    public static void setSurvivalInterval(Context context, long interval) {
        SdkConfig.setSurvivalInterval(context, interval);
    }

    /** The general interval is the one of slow mobile networks (2G and 3G). */
    public static void setSendInterval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        SdkConfig.setG2Interval(context, interval, level);
        SdkConfig.setG3Interval(context, interval, level);
    }

    public static void setWifiInterval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        SdkConfig.setWInterval(context, interval, level);
    }

    public static void setMobileInterval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        SdkConfig.setG4Interval(context, interval, level);
    }

    public static void setBackgroundInterval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        SdkConfig.setBgInterval(context, interval);
    }

    public static void setDataGatherSwitch(Context context, long value) {
        SdkConfig.setLimitItems(context, value);
    }

    public static void setVersionName(String versionName) {
        SdkConfig.setAppVersion(versionName);
    }
}
