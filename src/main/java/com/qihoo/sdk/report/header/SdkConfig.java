/*
 * Holds the stats library's process-wide settings as static fields, most of them paired with a key
 * in PrefsStore. Setters write both the field and the stored value. Some getters read PrefsStore
 * on each call with the field as fallback, while others return only the field, which initConfig
 * fills from PrefsStore once per process. initConfig also migrates an older per-package backup
 * file, appends the app key to the update URL and seeds the upload-interval map that the G2, G3,
 * G4 and W getters consult. The remaining helpers build lock-file paths, read and write counters
 * in the backup directory, decide sampling and resolve a Context.
 */
package com.qihoo.sdk.report.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.io.File;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

public final class SdkConfig {
    public static int sdkState = 0;

    //默认正式环境网址
    public static String dataReportUrl = "https://stat.example/pstat/plog.php";
    public static String updateUrl = "https://stat.example/update/update.php";
    public static String functionUrl = "https://func.example/msl/sdk/function.gif";
    public static String updateGifUrl = "https://func.example/update/update.gif";
    public static String activityUrl = "https://activity.example/app/ac.do";
    public static String activityBackupUrl = "https://activity.example/app/ac1.do";
    public static String sdkUrl = "https://activity.example/app/sdk.do";
    public static String sdkHost = "https://config.example";
    public static String abTestUrl = "https://experiment.example/abtest/cloud.so";
    public static String persistenceDir = "360/sdk/persistence/";
    /** The daily header, ad-event and watchdog report addresses. */
    public static String DAILY_UPLOAD_URL = "https://stat.example/pstat/daily.php";
    public static String ADV_EVENT_UPLOAD_URL = "https://stat.example/adv/event.php";
    public static String uploadUrl = "https://stat.example/msdk/watch.php";
    /** The SDK's folder under the app's files (and storage) folder. */
    public static String sdkDirName = "qhstat/";
    /**
     * Default for the "LimitItems" preference; setLimitItems overwrites it, so afterwards it also
     * serves as the fallback in getLimitFlag.
     */
    public static long limitItemsDefault = 1777015l;

    /**
     * Set at the end of initConfig so repeated calls do nothing.
     */
    private static boolean initialized = false;
    /**
     * Filled by init; getAppVersion and resolveContext depend on it and behave differently while
     * it is still null.
     */
    private static Context appContext = null;
    ///////////////////////////////////////////////////////////////////////////
    // application config
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 应用版本
     */
    private static String lastVersion = "";
    /**
     * Empty until setAppVersion, initConfig or getAppVersion fills it.
     */
    private static String appVersion = "";
    /**
     * Fallback for getControlVersion when nothing is stored yet.
     */
    private static String controlVersion = "0";
    private static String reserved = "";
    /**
     * File-name prefix for lock files inside the "lock/" directory; empty until the first
     * getLockFilePath call builds it.
     */
    private static String lockDirPrefix = "";
    /**
     * Cached result of FileUtils.getStorageDir, filled on first use by getBackupDir.
     */
    private static String backupDir = "";

    private static long continueSessionMillis = 30000L;
    /**
     * 5 * 1024 = 5120; replaced by the stored "PackageMaxSize" value in initConfig.
     */
    private static long packageMaxSize = 5 * 1024L;
    private static long reportProtocol = 1L;
    private static long feedback = 0L;
    private static long maxExceptionCount = 100;
    private static long maxNativeExceptionCount = 20;
    private static long reportTimerMaxTime = 30;
    /**
     * 2 * 1024 * 1024 = 2097152, the fallback when "MaxNativeCrashFileSzie" has no stored value.
     */
    private static long maxNativeCrashFileSize = 2 * 1024 * 1024L;
    /**
     * Also 2097152; initConfig replaces it with the stored value and may then cut it on low free
     * storage.
     */
    private static long maxBackupSize = 2 * 1024 * 1024L;
    /**
     * 50 * 1024 * 1024 = 52428800, replaced by the stored "MinStorageSize" value in initConfig.
     */
    private static long minStorageSize = 50 * 1024 * 1024L;

    private static long timeIntervalConfig = 1;
    /**
     * Raw map from keys such as "G2L1" to Long intervals. getUploadInterval casts each value back
     * to Long, so only Long values may be put in it.
     */
    private static HashMap uploadIntervals = new HashMap();
    /**
     * 8 * 3600 = 28800 seconds, the fallback for getBgInterval.
     */
    private static long timeIntervalBg = 8 * 3600l;
    /** Seconds between background ("survival") reports: one day. */
    private static long survivalInterval = 24 * 3600l;

    ///////////////////////////////////////////////////////////////////////////
    // application config
    ///////////////////////////////////////////////////////////////////////////
    private static long reportToSleepTimes = 1L;
    private static ControlFlag limitFlag = new ControlFlag(SdkConfig.limitItemsDefault);

    /**
     * Only stores the application context. Any exception, such as one from a null context, is
     * swallowed and leaves appContext as it was.
     */
    public static void init(Context context) {
        try {
            appContext = context.getApplicationContext();
        } catch (Throwable t) {

        }
    }

    /**
     * Synchronized and guarded by initialized, so the body runs once per process. It must run
     * before getPackageMaxSize, getMaxBackupSize, getMinStorageSize, getFeedback and
     * getConfigInterval can return stored values, because those return the fields alone. An
     * exception from the preparation, migration or preference steps leaves initialized false, so
     * the next call starts over.
     */
    public static synchronized void initConfig(Context context) {
        if (!initialized) {
            CommonUtil.prepare(context);

            String appKey = CommonUtil.getAppKey(context);
            // check 是否迁移老用户
            boolean isUpgrade = PrefsStore.getPref(context, "tt_upgrade_flag-" + appKey, false);
            if (!isUpgrade) {
                // 老用户需要做一次迁移
                String packageName = context.getPackageName();
                String oriName = CommonUtil.encodeName(Base64.encode(CommonUtil.toBytes(packageName), Base64.NO_WRAP));
                // Copies the backup file named after the encoded package name to one named after
                // the app key; the flag is then set so the copy is not repeated.
                FileUtils.copyFile(getBackupDir(context) + oriName, getBackupDir(context) + appKey);
                PrefsStore.setPref(context, "tt_upgrade_flag-" + appKey, true);
            }

            if (!SdkConfig.updateUrl.contains("?")) {
                SdkConfig.updateUrl = SdkConfig.updateUrl + "?p=" + CommonUtil.getAppKey(context);
            }

            // Keeps a version set earlier through setAppVersion.
            if (TextUtils.isEmpty(appVersion)) {
                SdkConfig.appVersion = CommonUtil.getAppVersion(context);
            }

            // With nothing stored, lastVersion equals the current app version.
            SdkConfig.lastVersion = PrefsStore.getPref(context, "LastVersion", SdkConfig.appVersion);
            SdkConfig.minStorageSize = PrefsStore.getPref(context, "MinStorageSize", SdkConfig.minStorageSize);
            SdkConfig.maxBackupSize = PrefsStore.getPref(context, "MaxBackupSize", SdkConfig.maxBackupSize);
            // On a device with under 100 MiB (104857600 bytes) free, the backup limit is cut to
            // 102400. For example, a stored 2097152 with 80 MiB free becomes 102400. The cut is
            // kept in memory only and is not written back.
            if (CommonUtil.getFreeStorage(context) < 100 * 1024 * 1024 && maxBackupSize > 100 * 1024) { // 剩余空间小于100M 时
                maxBackupSize = 100 * 1024;
            }

            SdkConfig.packageMaxSize = PrefsStore.getPref(context, "PackageMaxSize", SdkConfig.packageMaxSize);
            SdkConfig.feedback = PrefsStore.getPref(context, "Feedback", SdkConfig.feedback);

            // feedback is already loaded at this point, which the error path below needs when it
            // checks flag 2.
            SdkConfig.timeIntervalConfig = PrefsStore.getPref(context, "timeInterval_Config", SdkConfig.timeIntervalConfig);
            // Each key takes its stored value or the default given here: 86400 seconds for the L1
            // keys, and 600, 300, 180 and 30 for G2L5, G3L5, G4L5 and WL5. If one read fails, the
            // keys already put stay and the rest are missing, so getUploadInterval falls back to
            // its caller's default for those.
            try {
                SdkConfig.uploadIntervals.put("G2L1", PrefsStore.getPref(context, "G2L1", 86400l));
                SdkConfig.uploadIntervals.put("G3L1", PrefsStore.getPref(context, "G3L1", 86400l));
                SdkConfig.uploadIntervals.put("G4L1", PrefsStore.getPref(context, "G4L1", 86400l));
                SdkConfig.uploadIntervals.put("WL1", PrefsStore.getPref(context, "WL1", 86400l));
                SdkConfig.uploadIntervals.put("G2L5", PrefsStore.getPref(context, "G2L5", 600l));
                SdkConfig.uploadIntervals.put("G3L5", PrefsStore.getPref(context, "G3L5", 300l));
                SdkConfig.uploadIntervals.put("G4L5", PrefsStore.getPref(context, "G4L5", 180l));
                SdkConfig.uploadIntervals.put("WL5", PrefsStore.getPref(context, "WL5", 30l));
            } catch (Throwable t) {
                if (CommonUtil.hasFlag(feedback, 2)) {
                    QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
                }
                CommonUtil.logWarn("GlobalConfig", "", t);
            }
            // Set even when seeding the intervals failed, so that step is not retried.
            initialized = true;
        }
    }

    public static String getLastVersion() {
        return SdkConfig.lastVersion;
    }

    /**
     * When no version is set yet, this relies on appContext, which only init fills.
     */
    public static String getAppVersion() {
        if (TextUtils.isEmpty(SdkConfig.appVersion)) {
            SdkConfig.appVersion = CommonUtil.getAppVersion(appContext);
        }
        return SdkConfig.appVersion;
    }

    public static void setAppVersion(String appVersion) {
        SdkConfig.appVersion = appVersion;
    }


    /**
     * Reads the stored value; the field only serves as the fallback and holds the last value set
     * in this process.
     */
    public static String getControlVersion(Context context) {
        return PrefsStore.getPref(context, "ControlVersion", SdkConfig.controlVersion);
    }

    public static void setControlVersion(Context context, String v) {
        SdkConfig.controlVersion = v;
        PrefsStore.setPref(context, "ControlVersion", SdkConfig.controlVersion);
    }


    public static String getM2(Context context) {
        return TagStore.getTagValue("QH_SDK_M2", context, "M2", "", false);
    }

    public static void setM2(Context context, String value) {
        TagStore.setTagValue("QH_SDK_M2", context, "M2", value, false);
        CommonUtil.log("GlobalConfig", "SetM2="+value);
    }

    /**
     * Builds the prefix once per process from the data directory, "lock/" and the Base64-encoded
     * package name, creating that directory with a single mkdir. The result is prefix + "." +
     * fileName + ".lock", so fileName "upload" gives "<dataDir>lock/<encoded name>.upload.lock". A
     * missing file is created; if that fails, the failure is logged and the path is still
     * returned.
     */
    public static String getLockFilePath(Context context, String fileName) {
        if (SdkConfig.lockDirPrefix.length() == 0) {
            String packageName = context.getPackageName();
            SdkConfig.lockDirPrefix = FileUtils.getDataDir(context) + "lock/" + CommonUtil.encodeName(Base64.encode(CommonUtil.toBytes(packageName), Base64.NO_WRAP));
            File temp = new File(FileUtils.getDataDir(context) + "lock/");
            if (!temp.exists()) {
                temp.mkdir();
            }
        }

        String filePath = SdkConfig.lockDirPrefix + "." + fileName + ".lock";
        final File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Throwable t) {
                CommonUtil.logWarn("GlobalConfig", "", t);
            }
        }
        return filePath;
    }

    /**
     * An empty result is not cached, so the lookup repeats on the next call.
     */
    private static String getBackupDir(Context context) {
        if (SdkConfig.backupDir.length() == 0) {
            SdkConfig.backupDir = FileUtils.getStorageDir(context);
        }
        return SdkConfig.backupDir;
    }

    /**
     * Reads a counter from the file named by the given key in the backup directory. An empty file
     * gives 1 and "7" gives 7. Text that Long.parseLong rejects, or any read error, also gives 1,
     * so a broken counter starts over at 1.
     */
    public static long readTimes(Context contex, String packageName) {
        try {
            String currTimes = FileUtils.readFile(getBackupDir(contex) + packageName);
            long times = 1;
            if (currTimes.length() > 0) {
                try {
                    times = Long.parseLong(currTimes);
                } catch (Throwable t) {
                    return 1l;
                }
            }
            CommonUtil.log("TTimes---packageName", "TTimes:" + times + "-----appkey" + packageName);
            return times;
        } catch (Throwable t) {
            CommonUtil.logWarn("GlobalConfig", t.toString());
        }
        return 1l;
    }

    /**
     * Overwrites the counter file; a failure is only logged, so the next readTimes sees whatever
     * the file still holds.
     */
    public static void writeTimes(Context context, long times, String packageName) {
        try {
            FileUtils.writeFile(getBackupDir(context) + packageName, String.valueOf(times));
        } catch (Throwable t) {
            CommonUtil.logWarn("GlobalConfig", t.toString());
        }
    }

    /**
     * True when the stored result is -1. That is also the default, so a method never passed to
     * updateSampling counts as sampled.
     */
    public static boolean isSampled(Context context, String method) {
        return PrefsStore.getPref(context, "SamplingResult_" + method, -1L) == -1L;
    }

    /**
     * The rate is a percentage compared against a draw from 0 to 99. A new draw happens only when
     * the rate differs from the stored one, so the outcome stays fixed across calls and launches.
     * For example, with rate 30 a draw of 12 stores -1 (sampled) and a draw of 42 stores -2. A
     * rate of 0 or below always stores -2, and 100 or above always stores -1. A rate of -1 matches
     * the default stored rate and changes nothing.
     */
    public static void updateSampling(Context context, String method, long sampling) {
        long originSampling = PrefsStore.getPref(context, "Sampling_" + method, -1L);

        if (sampling != originSampling) {
            CommonUtil.log("GlobalConfig", method + "的采样比例设置为：" + sampling);
            PrefsStore.setPref(context, "Sampling_" + method, sampling);
            if (sampling <= 0) {
                PrefsStore.setPref(context, "SamplingResult_" + method, -2L);
            } else {
                int sample = new Random().nextInt(100);
                CommonUtil.log("GlobalConfig", method + "的采样抽签值为：" + sample);
                if (sample < sampling) {
                    PrefsStore.setPref(context, "SamplingResult_" + method, -1L);
                } else {
                    PrefsStore.setPref(context, "SamplingResult_" + method, -2L);
                }
            }
        }
    }

    /**
     * Returns the map entry when present, else the default; a stored value of any type other than
     * Long would throw ClassCastException here.
     */
    private static long getUploadInterval(String key, long defaultValue) {
        long value = defaultValue;
        if (SdkConfig.uploadIntervals.containsKey(key)) {
            value = (Long)SdkConfig.uploadIntervals.get(key);
        }
        return value;
    }

    /**
     * Lookup order is the stored preference, then the uploadIntervals entry, then 600. For a level
     * whose name is L5 the key is "G2L5", which initConfig seeds.
     */
    public static long getG2Interval(Context context, QHStatAgent.DataUploadLevel level) {
        String key = "G2" + level.name();
        return PrefsStore.getPref(context, key, getUploadInterval(key, 600l));
    }

    /**
     * Writes both the map and PrefsStore so the two lookups in getG2Interval agree.
     */
    public static void setG2Interval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G2" + level.name();
        SdkConfig.uploadIntervals.put(key, interval);
        PrefsStore.setPref(context, key, interval);
    }

    /**
     * Same lookup order as getG2Interval, with prefix "G3" and final default 300.
     */
    public static long getG3Interval(Context context, QHStatAgent.DataUploadLevel level) {
        String key = "G3" + level.name();
        return PrefsStore.getPref(context, key, getUploadInterval(key, 5 * 60l));
    }

    public static void setG3Interval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G3" + level.name();
        SdkConfig.uploadIntervals.put(key, interval);
        PrefsStore.setPref(context, key, interval);
    }

    /**
     * Same lookup order, with prefix "G4" and final default 180.
     */
    public static long getG4Interval(Context context, QHStatAgent.DataUploadLevel level) {
        String key = "G4" + level.name();
        return PrefsStore.getPref(context, key, getUploadInterval(key, 3 * 60l));
    }

    public static void setG4Interval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "G4" + level.name();
        SdkConfig.uploadIntervals.put(key, interval);
        PrefsStore.setPref(context, key, interval);
    }

    /**
     * Same lookup order, with prefix "W" and final default 30.
     */
    public static long getWInterval(Context context, QHStatAgent.DataUploadLevel level) {
        String key = "W" + level.name();
        return PrefsStore.getPref(context, key, getUploadInterval(key, 30l));
    }

    public static void setWInterval(Context context, long interval, QHStatAgent.DataUploadLevel level) {
        String key = "W" + level.name();
        SdkConfig.uploadIntervals.put(key, interval);
        PrefsStore.setPref(context, key, interval);
    }

    /**
     * Stored value first, else timeIntervalBg, which setBgInterval also updates for this process.
     */
    public static long getBgInterval(Context context) {
        return PrefsStore.getPref(context, "timeInterval_BG", timeIntervalBg);
    }

    public static void setBgInterval(Context context, long interval) {
        SdkConfig.timeIntervalBg = interval;
        PrefsStore.setPref(context, "timeInterval_BG", interval);
    }

    public static long getSurvivalInterval(Context context) {
        return PrefsStore.getPref(context, "SurvivalInterval", survivalInterval);
    }

    public static void setSurvivalInterval(Context context, long interval) {
        SdkConfig.survivalInterval = interval;
        PrefsStore.setPref(context, "SurvivalInterval", interval);
    }

    /**
     * Returns the field alone; it holds the stored value only after initConfig or
     * setConfigInterval has run.
     */
    public static long getConfigInterval() {
        return SdkConfig.timeIntervalConfig;
    }

    public static void setConfigInterval(Context context, long interval) {
        SdkConfig.timeIntervalConfig = interval;
        PrefsStore.setPref(context, "timeInterval_Config", interval);
    }
    // end of  timeinterval

    public static long getSleepTimes(Context context) {
        return PrefsStore.getPref(context, "reportToSleepTimes", SdkConfig.reportToSleepTimes);
    }

    public static void setSleepTimes(Context context, long value) {
        SdkConfig.reportToSleepTimes = value;
        PrefsStore.setPref(context, "reportToSleepTimes", SdkConfig.reportToSleepTimes);
    }

    public static long getContinueSessionMillis(Context context) {
        return PrefsStore.getPref(context, "ContinueSessionMillis", SdkConfig.continueSessionMillis);
    }

    public static void setContinueSessionMillis(Context context, long value) {
        SdkConfig.continueSessionMillis = value;
        PrefsStore.setPref(context, "ContinueSessionMillis", SdkConfig.continueSessionMillis);
    }

    /**
     * Field only; initConfig loads it from PrefsStore.
     */
    public static long getPackageMaxSize() {
        return SdkConfig.packageMaxSize;
    }

    public static void setPackageMaxSize(Context context, long size) {
        SdkConfig.packageMaxSize = size;
        PrefsStore.setPref(context, "PackageMaxSize", SdkConfig.packageMaxSize);
    }

    /**
     * Field only; it may hold the in-memory cap that initConfig applies on low free storage rather
     * than the stored value.
     */
    public static long getMaxBackupSize() {
        return SdkConfig.maxBackupSize;
    }

    public static void setMaxBackupSize(Context context, long size) {
        SdkConfig.maxBackupSize = size;
        PrefsStore.setPref(context, "MaxBackupSize", SdkConfig.maxBackupSize);
    }

    public static long getMinStorageSize() {
        return SdkConfig.minStorageSize;
    }

    public static void setMinStorageSize(Context context, long size) {
        SdkConfig.minStorageSize = size;
        PrefsStore.setPref(context, "MinStorageSize", SdkConfig.minStorageSize);
    }

    /**
     * The key "ReportPortocol" must stay spelled as it is, or values already stored under it are
     * no longer found.
     */
    public static long getReportProtocol(Context context) {
        return PrefsStore.getPref(context, "ReportPortocol", SdkConfig.reportProtocol);
    }

    public static void setReportProtocol(Context context, long protocol) {
        SdkConfig.reportProtocol = protocol;
        PrefsStore.setPref(context, "ReportPortocol", SdkConfig.reportProtocol);
    }

    public static long getFeedback() {
        return SdkConfig.feedback;
    }

    public static void setFeedback(Context context, long feedback) {
        SdkConfig.feedback = feedback;
        PrefsStore.setPref(context, "Feedback", SdkConfig.feedback);
    }

    public static long getMaxExceptionCount(Context context) {
        return PrefsStore.getPref(context, "MaxExceptionCount", SdkConfig.maxExceptionCount);
    }

    public static void setMaxExceptionCount(Context context, long count) {
        SdkConfig.maxExceptionCount = count;
        PrefsStore.setPref(context, "MaxExceptionCount", SdkConfig.maxExceptionCount);
    }

    public static long getMaxNativeExceptionCount(Context context) {
        return PrefsStore.getPref(context, "MaxNativeExceptionCount", SdkConfig.maxNativeExceptionCount);
    }

    public static void setMaxNativeExceptionCount(Context context, long count) {
        SdkConfig.maxNativeExceptionCount = count;
        PrefsStore.setPref(context, "MaxNativeExceptionCount", SdkConfig.maxNativeExceptionCount);
    }

    public static long getReportTimerMaxTime(Context context) {
        return PrefsStore.getPref(context, "ReportTimerMaxTime", SdkConfig.reportTimerMaxTime);
    }

    public static void setReportTimerMaxTime(Context context, long time) {
        SdkConfig.reportTimerMaxTime = time;
        PrefsStore.setPref(context, "ReportTimerMaxTime", SdkConfig.reportTimerMaxTime);
    }

    /**
     * Setter and getter share the key "MaxNativeCrashFileSzie"; changing its spelling in only one
     * of them would split them apart.
     */
    public static void setMaxNativeCrashFileSize(Context context, long maxFileSize) {
        SdkConfig.maxNativeCrashFileSize = maxFileSize;
        PrefsStore.setPref(context, "MaxNativeCrashFileSzie", SdkConfig.maxNativeCrashFileSize);
    }

    public static long getMaxNativeCrashFileSize(Context context) {
        return PrefsStore.getPref(context, "MaxNativeCrashFileSzie", SdkConfig.maxNativeCrashFileSize);
    }

    /**
     * Builds a fresh ControlFlag on each call from the stored "LimitItems" value, falling back to
     * limitItemsDefault.
     */
    public static ControlFlag getLimitFlag(Context context) {
        long limit = PrefsStore.getPref(context, "LimitItems", SdkConfig.limitItemsDefault);
        return new ControlFlag(limit);
    }

    /**
     * Updates the fallback, the cached flag and the stored value together.
     */
    public static void setLimitItems(Context context, long limitItems) {
        CommonUtil.log("GlobalConfig", "---------------" +  limitItems);
        SdkConfig.limitItemsDefault = limitItems;
        SdkConfig.limitFlag = new ControlFlag(SdkConfig.limitItemsDefault);
        PrefsStore.setPref(context, "LimitItems", SdkConfig.limitItemsDefault);
        CommonUtil.log("GlobalConfig", "LimitItems:" + SdkConfig.limitItemsDefault);
    }

    /**
     * Accepts any key. The key then becomes visible to getUploadInterval, and a key of the form
     * the interval getters build also replaces their stored preference.
     */
    public static void setConfigValue(Context context, String key, long value) {
        SdkConfig.uploadIntervals.put(key, value);
        PrefsStore.setPref(context, key, value);
        CommonUtil.log("GlobalConfig", key + ":" + value);
    }

    /**
     * 时区
     */
    public static float getTimeZoneOffsetHours() {
        // The raw offset in milliseconds divided by 3,600,000 gives hours and ignores daylight
        // saving; for example, 19800000 ms gives 5.5.
        return TimeZone.getDefault().getRawOffset() / 60f / 60f / 1000f;
    }

    /** Makes sure that a session is open. */
    public static void initSession(Context context) {
        if (SessionStore.getSessionId(context) == null) {
            SessionStore.newSession(context);
        }
    }

    /** The version of this stats library. */
    public static String getLibVersion() {
        return QHStatAgent.sdkVersion;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Prefers appContext from init. Otherwise it asks the given context for its application
     * context, and if that throws, as with a null context, it returns the argument unchanged.
     */
    public static Context resolveContext(Context context) {
        Context retContext = context;
        if (appContext == null) {
            CommonUtil.log("GlobalConfig", "applicationContext is null");
            try {
                retContext = context.getApplicationContext();
            } catch (Throwable t) {
            }
        } else {
            retContext = appContext;
        }
        return retContext;
    }
}
