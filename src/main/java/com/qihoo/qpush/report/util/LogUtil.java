package com.qihoo.qpush.report.util;

import android.app.Activity;
import android.content.Context;

import com.qihoo.qpush.report.recorder.ReportRecorder;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.upload2.UploadTimer;

/**
 * The agent's logging, upload triggers and report policy (0 in batches, 1 at once), over the
 * SDK's CommonUtil, PrefsStore and UploadTimer.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        CommonUtil.log(tag, msg);
    }

    public static void i(String tag, String msg) {
        CommonUtil.logInfo(tag, msg);
    }

    public static void w(String tag, String msg) {
        CommonUtil.logWarn(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        CommonUtil.logWarn(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        CommonUtil.logError(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        CommonUtil.logError(tag, msg, t);
    }

    public static String getStackTrace(Throwable t) {
        return CommonUtil.getStackTraceString(t);
    }

    public static boolean isLevelEnabled(long flags, int level) {
        return CommonUtil.hasFlag(flags, level);
    }

    public static void setAppKey(String appKey) {
        CommonUtil.setAppKey(appKey);
    }

    /** The client data of the app: its header, under the app key. */
    public static String getClientData(Context context) {
        return CommonUtil.getAppKey(context);
    }

    public static String getCurrentPage(Context context) {
        return context instanceof Activity ? ((Activity) context).getLocalClassName() : context.getClass().getSimpleName();
    }

    public static String getM2Value(Context context) {
        return SdkConfig.getM2(context);
    }

    public static int getReportPolicy(Context context) {
        return (int) PrefsStore.getPref(context, "local_report_policy", 0L);
    }

    /** Data is posted at once (report policy 1). */
    public static boolean isDebugMode(Context context) {
        return getReportPolicy(context) == 1;
    }

    /** Back to batches: the upload timer takes over. */
    public static void switchToPolicy(Context context) {
        ReportRecorder.start(context);
    }

    /** Uploads what is stored now. */
    public static void postDebugData(Context context, boolean newSession) {
        UploadTimer.getInstance(context).upload();
    }
}
