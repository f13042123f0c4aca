/*
 * Holds process-wide reporting settings as static fields, with setters that also push some values
 * into persistent storage. Flags such as debug, beta, recorder and background upload live only in
 * memory and reset with the process, while intervals, upload levels and A/B tags go through
 * ContextUtil and ReportPrefs, which is why those setters call ContextUtil.init with the given
 * context first. Most setters that go through ContextUtil catch Throwable and log it;
 * setSurvivalTimeInterval instead throws for a non-positive interval. setReportServer rewrites the
 * endpoint fields of SdkConfig directly.
 */
package com.qihoo.qpush.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.qpush.report.util.ClientDataUtil;
import com.qihoo.qpush.report.util.ContextUtil;
import com.qihoo.qpush.report.util.LogUtil;
import com.qihoo.qpush.report.util.ReportPrefs;
import com.qihoo.sdk.report.header.CarrierProvider;
import com.qihoo.sdk.report.header.SdkConfig;

public class QHConfig {
    /**
     * Stored as 1 or 0 rather than a boolean; isManualMode counts only 1 as manual.
     */
    private static long manualMode = 0L;
    private static boolean multiProcessMode = true;
    /**
     * Bit mask tested by isPerformanceLevel; the default 4 has only the third bit set.
     */
    private static int performanceLevel = 4;

    private static boolean backgroundUpload = false;
    private static boolean debugMode = false;
    private static String longitude;
    private static String latitude;

    private static boolean betaVersion = false;

    private static boolean useOM2 = false;

    private static String basePath = null;

    private static String groupName = "";

    private static boolean fileNameUseAppkey = false;
    private static boolean usePrivatePath = false;

    private static boolean recorderMode = false;
    private static String hostProviderAuthorities = "";
    // IMEI超时时长
    private static int imeiTimeout = 0;
    private static boolean collectGoogleId = false;
    private static boolean disableTimeTickTrigger = false;
    /**
     * One provider instance shared by every caller of getNetworkProvider.
     */
    private static final CarrierProvider networkProvider = new CarrierProvider();

    /**
     * 设置Context并初始化
     */
    public static void init(Context context) {
        try {
            // A null context is only logged, and ContextUtil.init is not called.
            if (context == null) {
                LogUtil.w("QHConfig", "QHConfig的init方法参数Context对象为空");
            } else {
                ContextUtil.init(context);
            }
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "init", e);
        }

    }

    public static void setManualMode(Context context, boolean manual) {
        // The context argument is not used; the mode is kept only in memory.
        if (manual) {
            manualMode = 1L;
        } else {
            manualMode = 0L;
        }

    }

    public static boolean isManualMode(Context context) {
        return manualMode == 1L;
    }

    /**
     * 设置数据统计使用的appkey
     */
    public static void setAppkey(Context context, String appkey) {
        try {
            ContextUtil.init(context);
            LogUtil.setAppKey(appkey);
            ReportPrefs.reload();
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "setAppkey", e);
        }

    }

    public static void setMultiProcessMode(boolean enabled) {
        multiProcessMode = enabled;
    }

    public static boolean isMultiProcessMode() {
        return multiProcessMode;
    }

    // #################################################################################
    //                            性能描述方法 begin
    // #################################################################################

    public static void setPerformanceLevel(int level) {
        performanceLevel = level;
    }

    public static int getPerformanceLevel() {
        return performanceLevel;
    }

    public static boolean isPerformanceLevel(int level) {
        // True only when every bit of level is set: with the default 4, level 4 gives 4&4=4
        // (true), level 6 gives 4&6=4, not 6 (false), and level 0 is always true.
        return (performanceLevel & level) == level;
    }

    // #################################################################################
    //                            性能描述方法 end
    // #################################################################################


    public static void setReportTimeInterval(Context context, long interval, long wifiInterval, long mobileInterval, long backgroundInterval) {
        try {
            // Applies upload level L5 to all four intervals.
            setReportTimeInterval(context, interval, wifiInterval, mobileInterval, backgroundInterval, QHStatAgent.DataUploadLevel.L5);
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "setReportTimeInterval", e);
        }

    }

    public static void setReportTimeInterval(Context context, long interval, long wifiInterval, long mobileInterval, long backgroundInterval, QHStatAgent.DataUploadLevel level) {
        try {
            // ContextUtil.init runs before the setters, and each interval is stored against the
            // given level.
            ContextUtil.init(context);
            ContextUtil.setSendInterval(context, interval, level); // 发送时间间隔
            ContextUtil.setWifiInterval(context, wifiInterval, level);
            ContextUtil.setMobileInterval(context, mobileInterval, level);
            ContextUtil.setBackgroundInterval(context, backgroundInterval, level);
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "setReportTimeInterval", e);
        }

    }

    public static void setDataGatherSwitch(Context context, long value) {
        try {
            ContextUtil.init(context);
            ContextUtil.setDataGatherSwitch(context, value);  // 数据收集开关
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "setReportTimeInterval", e);
        }
    }

    public static void setSurvivalTimeInterval(Context context, long interval) throws Exception {
        ContextUtil.init(context);
        if (interval <= 0L) {
            // The context is already initialised when the interval is rejected, and unlike the
            // other setters this exception reaches the caller.
            throw new Exception("间隔必须大于0");
        } else {
            ContextUtil.setSurvivalInterval(context, interval);
        }
    }

    public static void setEnableBackgroundUpload(Context context, boolean enable) {
        backgroundUpload = enable;
    }

    public static boolean isEnabledBackgroundUpload() {
        return backgroundUpload;
    }

    public static boolean isDebugMode(Context context) {
        return debugMode;
    }

    public static void setDebugMode(Context context, boolean debug) {
        debugMode = debug;
    }

    public static void setLocation(double longitude, double latitude) {
        // Stored as text via String.valueOf; both getters return null until this is called.
        QHConfig.longitude = String.valueOf(longitude);
        QHConfig.latitude = String.valueOf(latitude);
    }

    public static String getLongitude() {
        return longitude;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setDataUploadLevel(Context context, QHStatAgent.DataType dataType, QHStatAgent.DataUploadLevel level) {
        try {
            ContextUtil.init(context);
            // Key is "DataUploadLevel" plus the data type's constant name, and the value is the
            // level's constant name, so renaming either enum constant leaves saved entries
            // unmatched.
            ReportPrefs.putString(context, "DataUploadLevel" + dataType.name(), level.name());
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "setReportTimeInterval", e);
        }

    }

    /**
     * 是否正在测试时使用
     */
    public static boolean isBetaVersion(Context context) {
        return betaVersion;
    }

    public static void setBetaVersion(Context context, boolean isTest) {
        betaVersion = isTest;
    }

    public static void setBasePath(String path) {
        basePath = path;
    }

    public static String getBasePath() {
        return basePath;
    }

    /**
     * 设置是否使用OM2
     */
    public static void setUseOM2(boolean use) {
        useOM2 = use;
    }

    public static boolean isUseOM2() {
        return useOM2;
    }

    @Deprecated
    public static void setGroupName(String groupName) {
        QHConfig.groupName = groupName;
    }

    @Deprecated
    public static String getGroupName() {
        return groupName;
    }

    public static boolean isFileNameUseAppkey() {
        return fileNameUseAppkey;
    }

    public static void setFileNameUseAppkey(boolean fileNameUseAppkey) {
        QHConfig.fileNameUseAppkey = fileNameUseAppkey;
    }

    public static boolean isUsePrivatePath() {
        return usePrivatePath;
    }

    public static void setUsePrivatePath(boolean usePrivatePath) {
        QHConfig.usePrivatePath = usePrivatePath;
    }

    /**
     * 设置app的版本号
     */
    public static void setVersionName(String versionName) {
        ContextUtil.setVersionName(versionName);
    }

    /**
     * 设置数据中心服务器上传地址
     */
    public static boolean setReportServer(ReportServerAddress address) {
        boolean success = false;

        try {
            if (!TextUtils.isEmpty(address.serverAddress) && (address.serverAddress.startsWith("http://") || address.serverAddress.startsWith("https://"))) {
                if (!TextUtils.isEmpty(address.akServerAddress) && (address.akServerAddress.startsWith("http://") || address.akServerAddress.startsWith("https://"))) {
                    // All three endpoints are built by appending fixed paths, so an address ending
                    // in a slash yields a double slash.
                    SdkConfig.dataReportUrl = address.serverAddress + "/pstat/plog.php";
                    SdkConfig.updateUrl = address.serverAddress + "/update/update.php";
                    SdkConfig.sdkHost = address.akServerAddress + "/ak/";
                    success = true;
                } else {
                    Log.w("QHStatAgent_Config", "服务器地址格式不正确");
                }
            } else {
                Log.w("QHStatAgent_Config", "服务器地址格式不正确");
            }
        } catch (Throwable e) {
            // A null address throws here and is logged, and false is returned.
            LogUtil.e("QHConfig", "setReportTimeInterval", e);
        }

        return success;
    }

    /**
     * 设置AB测试标记
     */
    public static void setAbTestTag(Context context, String abTestCase, AbTestTag abTestTag) {
        try {
            ContextUtil.init(context);
            // An empty case clears both stored values without reading the tag, so the tag may be
            // null on this path.
            if (TextUtils.isEmpty(abTestCase)) {
                ReportPrefs.remove(context, "AbTestCase");
                ReportPrefs.remove(context, "AbTestTag");
                LogUtil.i("QHConfig", "clearAbTest");
            } else {
                ReportPrefs.putString(context, "AbTestCase", abTestCase);
                // A null tag with a non-empty case throws here and is logged, and the client data
                // below is not updated.
                ReportPrefs.putString(context, "AbTestTag", abTestTag.name());
                LogUtil.i("QHConfig", "setAbTest:Case=" + abTestCase + ",Tag=" + abTestTag);
            }

            // Client data is updated on both paths; when clearing, it gets the empty case and the
            // given tag.
            ClientDataUtil.setValue(LogUtil.getClientData(context), "abt", abTestCase);
            ClientDataUtil.setValue(LogUtil.getClientData(context), "ab", abTestTag);
        } catch (Throwable e) {
            LogUtil.e("QHConfig", "", e);
        }

    }

    /**
     * 是否启动录制模式
     */
    public static boolean isRecorderMode() {
        return recorderMode;
    }

    /**
     * 设置是否启动录制模式
     */
    public static void setIsRecorderMode(boolean recorderMode) {
        QHConfig.recorderMode = recorderMode;
    }

    public static String getHostProviderAuthorities() {
        return hostProviderAuthorities;
    }

    /**
     * 指定宿主的provider authorities
     */
    public static void setHostProviderAuthorities(String authorities) {
        QHConfig.hostProviderAuthorities = authorities;
    }

    public static void setImeiTimeout(int maxWaitTime) {
        // Clamped to 0..180: 200 becomes 180 and -5 becomes 0.
        if (maxWaitTime > 180) {
            maxWaitTime = 180;
        }

        if (maxWaitTime < 0) {
            maxWaitTime = 0;
        }

        imeiTimeout = maxWaitTime;
    }

    public static int getImeiTimeout() {
        return imeiTimeout;
    }

    /**
     * 省流量模式: the system's data saver is on for this app.
     */
    public static boolean isSafeModel(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no manager, when data saver is off, or when this app is exempt from
        // it; only the enabled status counts.
        return manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static CarrierProvider getNetworkProvider() {
        return networkProvider;
    }

    public static boolean isCollectGoogleId() {
        return collectGoogleId;
    }

    public static void setCollectGoogleId(boolean collect) {
        collectGoogleId = collect;
    }

    public static boolean isDisableTimeTickTrigger() {
        return disableTimeTickTrigger;
    }
}
