package com.qihoo.qpush.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.qihoo.qpush.report.network.SurvivalService;
import com.qihoo.qpush.report.recorder.ReportRecorder;
import com.qihoo.qpush.report.social.PlatformData;
import com.qihoo.qpush.report.storage.CacheStore;
import com.qihoo.qpush.report.task.TaskPool;
import com.qihoo.qpush.report.util.CacheSender;
import com.qihoo.qpush.report.util.ClientDataUtil;
import com.qihoo.qpush.report.util.ContextUtil;
import com.qihoo.qpush.report.util.LogUtil;
import com.qihoo.qpush.report.util.NetworkMonitor;
import com.qihoo.qpush.report.util.PrefUtil;
import com.qihoo.qpush.report.util.ReportPrefs;
import com.qihoo.qpush.report.util.SessionUtil;
import com.qihoo.sdk.report.header.EventBuilder;
import com.qihoo.sdk.report.header.SurvivalPrefs;
import com.qihoo.sdk.report.startup.ServiceFacade;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据（启动、页面、事件）上报公共方法入口。
 */

public class QHStatAgent {

    public static final String TAG = "QHStatAgent";
    private static String channel;
    private static CacheSender reporter;

    /**
     * Sampling plan of an event.
     */
    public enum SamplingPlan {
        A, B
    }

    /**
     * Upload level of an event.
     */
    public enum DataUploadLevel {
        L1,
        L5,
        L9
    }

    /**
     * A enum class for extra tag index.<br>
     * You can call
     * {@link QHStatAgent#setExtraTag(Context, String, ExtraTagIndex)} to set
     * value for it.<br>
     */
    public enum ExtraTagIndex {
        i1, i2, i3, i4, i5, i6, i7, i8, i9, i10
    }

    /**
     * Type of reported data.
     */
    public enum DataType {
        Page
    }

    /**
     * A const string of sdk version.
     */
    public final static String sdkVersion = "2.4.14s";

    /**
     * Gives the A/B test that the user takes part in, for the header; set by the app.
     */
    public interface ABTestAPI {
        String getTest(Context context);
    }

    public static ABTestAPI qhABTestAPI = null;
    private static boolean enabled = true;
    private static long sessionStartTime = 0L;
    private static String sessionPage = null;

    /**
     * the starting time of the Last Page.
     */
    private static long pageStartTime = 0L;
    private static String pageStartId = null;

    /**
     * A singleton instance for QHStatAgent.
     */
    private static QHStatAgent instance = new QHStatAgent();

    /**
     * Every ReportTask in this class runs on this shared executor taken from TaskPool.
     */
    static ExecutorService executor = TaskPool.executor;

    private static boolean initialized = false;
    private static boolean durationTrackEnabled = true;
    private static boolean uploading = false;
    private static boolean uploadFailed = false;
    private static boolean loggingEnabled = false;
    private static boolean activityResumed = false;
    private static boolean activityCallbacksRegistered = false;
    private static boolean survivalFeedbackRegistered = false;

    private QHStatAgent() {
    }

    /**
     * This is set to true by reportResume outside debug mode and read by the connectivity listener
     * to allow an immediate post.
     */
    public static void setUploadFailed(boolean flag) {
        uploadFailed = flag;
    }

    public static synchronized void init(final Context context) {
        if (!initialized) {
            // If getApplicationContext throws, the given context is used as it is.
            Context ctx;
            try {
                ctx = context.getApplicationContext();
            } catch (Throwable e) {
                ctx = context;
            }
            try {
                final Context appContext = ctx;

                ContextUtil.init(appContext);

                ReportTask task = new ReportTask() {
                    @Override
                    public void runTask() {

                        try {
                            PrefUtil.initPrefs(appContext);
                            ServiceFacade.init(appContext);

                            startListener(appContext);

                            ContextUtil.setupContext(appContext);
                            SurvivalPrefs.markRecorded(appContext, SurvivalPrefs.SurvivalKey.StartDate.name());

                            // 非手动模式才能自动进行页面、启动、事件上报
                            if (!QHConfig.isManualMode(context)) {
                                ReportRecorder.start(appContext);
                            }
                        } catch (Throwable e) {
                        }
                    }
                };
                executor.execute(task);
            } catch (Throwable e) {
                // An init failure is reported as a "dcsdk" error only when error level 2 is
                // enabled in the error config.
                if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(context), 2)) {
                    onError(context, LogUtil.getStackTrace(e), "dcsdk");
                }
                LogUtil.logError(TAG, "", e);
            }

            // The flag is set even when queuing the init task threw, so a failed init is not
            // retried. It is also set as soon as the task is queued, not when it finishes.
            initialized = true;
        }
    }

    /**
     * 注册activity生命周期回调，自动记录各activity的onResume/onPause。
     * 
     * @param app
     *            this app.
     */
    public static void registerActivity(Application app) {
        try {
            LogUtil.log("registerActivity", "init");
            // Callbacks are registered at most once. Once the flag is set, the manual onResume and
            // onPause overloads do nothing, so the same session is not counted twice.
            if (app == null || activityCallbacksRegistered) {
                return;
            }
            activityCallbacksRegistered = true;
            // startTime is wall-clock time and is used as the backfilled session start. resumeTime
            // is elapsedRealtime and only feeds the log line that reports the gap.
            final long startTime = System.currentTimeMillis();
            final long resumeTime = SystemClock.elapsedRealtime();
            // Application.ActivityLifecycleCallbacks is available from API level 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        try {
                            activityResumed = true;
                            String page = activity.getLocalClassName();
                            LogUtil.log("registerActivity", "onActivityResumed:" + page);
                            startSession(ContextUtil.getAppContext(activity), page, System.currentTimeMillis());
                        } catch (Throwable e) {
                            LogUtil.logError(TAG, "onActivityResumed", e);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        try {
                            Context context = ContextUtil.getAppContext(activity);
                            String page = activity.getLocalClassName();
                            LogUtil.log("registerActivity", "onActivityPaused:" + page);
                            // This branch runs when a pause arrives with no resume seen since
                            // registration. It records a session start at the registration
                            // wall-clock time, so the pause still has a start to measure from.
                            // activityResumed is never set back to false, so this happens at most
                            // once.
                            if (!activityResumed) {// 注册晚于onResume()时，以注册时间补记一次onResume()
                                startSession(context, page, startTime);
                                long endTime = SystemClock.elapsedRealtime();
                                LogUtil.log("registerActivity", "是在onResume之后调用的初始化。需要补上onResume(" + startTime + "),使用时长为:" + (endTime - resumeTime));
                            }
                            recordPause(context, page, System.currentTimeMillis());
                        } catch (Throwable e) {
                            LogUtil.logError(TAG, "onActivityPaused", e);
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                    }

                });
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "registerActivity", e);
        }
    }

    private static void startListener(final Context context) {
        LogUtil.log(TAG, "startListener");
        try {
            NetworkMonitor.register(context, new NetworkMonitor.ConnectivityListener() {
                @Override
                public void onConnectivityChanged(boolean networkIsAvailable,
                        int networkClass) {
                    LogUtil.log(TAG, "onConnectivityChanged:networkIsAvailable="
                            + networkIsAvailable + ",networkClass=" + networkClass);
                    if (networkIsAvailable) {
                        tryUpload();
                    }
                }

                @Override
                public void onScreenOn(boolean networkIsAvailable, int networkClass) {
                    LogUtil.log(TAG, "onScreenOn:networkIsAvailable="
                            + networkIsAvailable + ",networkClass=" + networkClass);
                    if (networkIsAvailable) {
                        tryUpload();
                    }
                }

                @Override
                public void onScreenOff(boolean networkIsAvailable, int networkClass) {
                }

                private void tryUpload() {
                    // Nothing is uploaded until a StartDate has been stored. If LastSendDate
                    // exists, cached data is posted after a one-second wait, and only when the
                    // cache is not empty. If it does not exist, an immediate post happens only
                    // after uploadFailed has been set, which reportResume does outside debug mode.
                    if (SurvivalPrefs.contains(context, SurvivalPrefs.SurvivalKey.StartDate.name())) {
                        if (SurvivalPrefs.contains(context, SurvivalPrefs.SurvivalKey.LastSendDate.name())) {
                            try {
                                Thread.sleep(1000l);
                                if (!CacheStore.isEmpty(context)) {//只有数据库中有内容时才继续进行网络上报
                                    LogUtil.log(TAG, "has data, starting...");
                                    LogUtil.postDebugData(context, false);
                                }
                            } catch (Throwable e) {
                            }

                        } else if (uploadFailed) {
                            LogUtil.log(TAG, "立即上报");
                            // The uploading flag stops a second immediate post from starting while
                            // this one is still inside postDebugData.
                            if (!uploading) {
                                uploading = true;
                                try {
                                    LogUtil.postDebugData(context, true);
                                } finally {
                                    uploading = false;
                                }
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            LogUtil.logError(TAG, "startListener", e);
        }
    }

    protected static void startSurvivalService(Context context) {
        context.startService(new Intent(context, SurvivalService.class));
    }

    /**
     * Get an instance of QhstatAgent.
     * 
     * @return a singleton instance of QhstatAgent.
     */
    public static QHStatAgent getQHStatAgent() {
        return instance;
    }

    /**
     * Call this method to report the ERROR info.
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     */
    public static void onError(Context context) {
        try {
            init(context);

            final Context appContext = ContextUtil.getAppContext(context);
            // The Thread here is only used as a Runnable. The executor calls its run(), which
            // calls the ReportTask on an executor thread, so no separate thread is started.
            Runnable task = new Thread(new ReportTask() {
                @Override
                public void runTask() {
                    reporter = CacheSender.create();
                    reporter.send(appContext);
                }
            });
            executor.execute(task);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onError", e);
        }
    }

    public static void onError(Context context, String error) {
        onError(context, error, null);
    }

    public static void onError(Context context, final String error, final String type) {
        try {
            final Context appContext = ContextUtil.getAppContext(context);
            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    try {
                        sendError(appContext, error, type);
                    } catch (Throwable ex) {
                        LogUtil.logError(TAG, "", ex);
                    }
                }
            };
            executor.execute(task);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onError", e);
        }
    }

    private static void sendError(Context context, String error, String type) {
        init(context);

        if (type != null && type.equalsIgnoreCase("dcsdk")) {
            // Internal "dcsdk" errors are limited to three per process by
            // ContextUtil.dcsdkErrorCount, and this method only ever increments it. From the
            // fourth one on, they are dropped before anything is stored. The type match ignores
            // case, and other types are not counted.
            if (ContextUtil.dcsdkErrorCount >= 3) {
                return;
            }
            ContextUtil.dcsdkErrorCount++;
        }

        JSONObject ei = EventBuilder.buildError(error, context, type);
        LogUtil.log(TAG, ei.toString());
        Context appContext = ContextUtil.getAppContext(context);
        String sessionId = SessionUtil.getSessionId(appContext);
        CacheStore.save(appContext, sessionId, ei, true);
        // An immediate post happens only when both QHConfig and LogUtil report debug mode.
        // Otherwise the error waits in the cache.
        if (QHConfig.isDebugMode(appContext) && LogUtil.isDebugMode(appContext)) {
            LogUtil.postDebugData(context, true);
        }
    }

    /**
     * 【社交事件处理入口】：收集社交数据，存入本地缓存。
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param data
     *            -- 采集的社交事件内包含的数据
     */
    public static void onSocialEvent(final Context context, final PlatformData data) {
        final Context appContext = ContextUtil.getAppContext(context);

        // init is called on the caller's thread before the task is queued.
        if (!initialized) {
            init(context);
        }

        ReportTask task = new ReportTask() {
            @Override
            public void runTask() {
                try {
                    // Switch 17 gates social events. When it is off, nothing is stored.
                    if (ContextUtil.getSwitches(appContext).isEnabled(17)) {
                        JSONObject socialEventContent = EventBuilder.buildSocial(data);
                        CacheStore.save(appContext, socialEventContent, "social");
                        if (QHConfig.isDebugMode(appContext) && LogUtil.isDebugMode(appContext)) {
                            try {
                                LogUtil.postDebugData(appContext, true);
                            } catch (Throwable e) {
                                LogUtil.log(TAG, "fail to post socialEventContent");
                            }
                        }
                    }
                } catch (Throwable e) {
                    if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(appContext), 2)) {
                        onError(appContext, LogUtil.getStackTrace(e), "dcsdk");
                    }
                    LogUtil.logError(TAG, "Exception occurred in onSocialEvent()", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * User count event.<br>
     * It's usually used in counting how many times this button has been clicked
     * by users and so on.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- It is used at the server as the category of current event.
     */
    public static void onEvent(Context context, String id) {
        try {
            recordEvent(context, id, null, null, 1, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event.<br>
     * It's usually used in counting how many times this button has been clicked
     * by users and so on.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- It is used at the server as the category of current event.
     * @param value
     *            -- Add this value to the statistical item of the id parameter.
     */
    public static void onEvent(Context context, String id, int value) {
        try {
            recordEvent(context, id, null, null, value, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event.<br>
     * It's usually used in counting how many times this button has been clicked
     * by users, and distinguished by the 'label' parameter.<br>
     * 
     * @param context
     *            The context of the current Activity object.
     * @param id
     *            -- The category of the event.
     * @param label
     *            -- It is a description of the event and it's usually used to
     *            distinguish the event type.
     * @param value
     *            -- Add value to the statistical item of the id parameter.
     */
    public static void onEvent(Context context, String id, String label, int value) {
        try {
            recordEvent(context, id, label, null, value, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event.<br>
     * It's usually used in counting how many times this button has been clicked
     * by users, and distinguished by the 'label' parameter.<br>
     * 
     * @param context
     *            The context of the current Activity object.
     * @param id
     *            -- The category of the event.
     * @param label
     *            -- It is a description of the event and it's usually used to
     *            distinguish the event type.
     * @param value
     *            -- number of the event
     * @param level
     *            -- Data upload level
     * @param plan
     *            -- sampling plan of SamplingPlan.A or SamplingPlan.B
     */
    public static void onEvent(Context context, String id, String label, int value, DataUploadLevel level, SamplingPlan plan) {
        try {
            recordEvent(context, id, label, null, value, level, plan, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event with attributes.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- The category of the event.
     * @param map
     *            -- A map used to store the attribute and count of each event.
     */
    public static void onEvent(Context context, String id, HashMap map) {
        try {
            recordEvent(context, id, null, map, 1, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event with attributes.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- The category of the event.
     * @param map
     *            -- A map used to store the attribute and count of each event.
     * @param value
     *            -- Add value to the statistical item of the id parameter.
     */
    public static void onEvent(Context context, String id, HashMap map, int value) {
        try {
            recordEvent(context, id, null, map, value, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event with attributes.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- The category of the event.
     * @param map
     *            -- A map used to store the attribute and count of each event.
     * @param value
     *            -- Add value to the statistical item of the id parameter.
     * @param level
     *            -- Data upload level
     * @param plan
     *            -- sampling plan of SamplingPlan.A or SamplingPlan.B
     */
    public static void onEvent(Context context, String id, HashMap map, int value, DataUploadLevel level, SamplingPlan plan) {
        try {
            recordEvent(context, id, null, map, value, level, plan, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * User count event with attributes.<br>
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param id
     *            -- The category of the event.
     * @param map
     *            -- A map used to store the attribute and count of each event.
     * @param value
     *            -- Add value to the statistical item of the id parameter.
     * @param level
     *            -- Events upload level
     * @param plan
     *            -- sampling plan of SamplingPlan.A or SamplingPlan.B
     * @param extensions
     *            -- Extension parameters,The format is key=value[,key=value]
     *            Multi value to "," segmentation
     * @param abTestTag
     *            -- The tag used to group users into different segments.such as
     *            A.B.C;<br>
     */
    public static void onEvent(Context context, String id, HashMap map, int value, DataUploadLevel level, SamplingPlan plan, String extensions, AbTestTag abTestTag) {
        try {
            recordEvent(context, id, null, map, value, level, plan, extensions, abTestTag);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * Statistics on the state of the phone such as: battery/wireless LAN
     * signal/data connection for event count.
     * 
     * @param context
     *            this context.
     * @param id
     *            Custom charging point.
     * @param value
     *            Redefined status value
     */
    public static void onStatusEvent(Context context, String id, int value) {
        try {
            recordEvent(context, id, null, null, value, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onStatusEvent", e);
        }
    }

    /**
     * Statistics on the state of the phone such as: battery/wireless LAN
     * signal/data connection for event count.
     * 
     * @param context
     *            this context
     * @param id
     *            Custom charging point.
     * @param label
     *            a tag of the current event.
     * @param value
     *            Redefined status value
     */
    public static void onStatusEvent(Context context, String id, String label, int value) {
        try {
            recordEvent(context, id, label, null, value, DataUploadLevel.L5, SamplingPlan.A, null, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onStatusEvent", e);
        }
    }

    /**
     * Statistics on the state of the phone such as: battery/wireless LAN
     * signal/data connection for event count.
     * 
     * @param context
     *            this context
     * @param id
     *            Custom charging point.
     * @param label
     *            a tag of the current event.
     * @param value
     *            Redefined status value
     * @param plan
     *            -- sampling plan of SamplingPlan.A or SamplingPlan.B
     */
    public static void onStatusEvent(Context context, String id, String label, int value, SamplingPlan plan, String extensions, AbTestTag abTestTag) {
        try {
            recordEvent(context, id, label, null, value, DataUploadLevel.L5, plan, extensions, abTestTag);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onStatusEvent", e);
        }
    }

    /**
     * push 事件
     * 
     * @param context
     *            上下文
     * @param messageId
     *            下发的消息 ID
     * @param action
     *            push 事件的类型
     */
    public static void onPushEvent(Context context, String messageId, long action) {
        try {
            onPushEvent(context, messageId, action, null);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPushEvent", e);
        }
    }

    /**
     * push 事件
     * 
     * @param context
     *            上下文
     * @param messageId
     *            下发的消息 ID
     * @param action
     *            push 事件的类型，1 和 3 以 type=1 发送
     * @param errorMessage
     *            作为 label 上报
     */
    public static void onPushEvent(Context context, String messageId, final long action, final String errorMessage) {
        try {
            final Context appContext = ContextUtil.getAppContext(context);

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", messageId);
            params.put("type", String.valueOf(action));
            params.put("label", errorMessage);
            // The time is taken when the call is made, not when the queued task runs.
            final long uploadTime = System.currentTimeMillis();

            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    try {
                        // CacheStore.flush runs only when hasData() is false, and
                        // ServiceFacade.init only when the sender is not ready. This lets repeated
                        // push events skip that setup.
                        if (!CacheStore.hasData()) {
                            CacheStore.flush(appContext);
                        }
                        if (!ServiceFacade.isInitialized()) {
                            ServiceFacade.init(appContext);
                        }
                        // Switch 16 gates push events. When it is off, the event is discarded
                        // without being stored.
                        if (ContextUtil.getSwitches(appContext).isEnabled(16)) {
                            JSONObject pushJson = EventBuilder.build(appContext, "__DC_PUSH__", null, params, 1, null, null, uploadTime);

                            // recorder or manual mode: only save the data into
                            // local DB
                            if (QHConfig.isRecorderMode() || QHConfig.isManualMode(appContext)) {
                                CacheStore.save(appContext, pushJson, false, DataUploadLevel.L5);
                            }

                            else if (!uploadData(appContext, "event", pushJson, null, ((action == 1 ? 1 : 0) | (action == 3 ? 1 : 0))) && !QHConfig.isPerformanceLevel(2)) {
                                LogUtil.log(TAG, "发送失败，加入本地缓存");
                                CacheStore.save(appContext, pushJson, false, DataUploadLevel.L5);
                            }
                        }
                    } catch (Throwable e) {
                        if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(appContext), 2)) {
                            onError(appContext, LogUtil.getStackTrace(e), "dcsdk");
                        }
                        LogUtil.logError(TAG, "", e);
                    }
                }

            };

            executor.execute(task);
        } catch (Throwable e) {

            LogUtil.logError(TAG, "onPushEvent", e);
        }
    }

    /**
     * 通用数据发送接口
     * 
     * @param context
     *            上下文
     * @param eventName
     *            事件名
     * @param event
     *            事件
     * @param type
     *            非空时事件再按此键分组
     * @param isBackground
     *            大于0时作为 type 字段发送
     */
    private static boolean uploadData(Context context, String eventName, JSONObject event, String type, long isBackground) {
        boolean result = false;

        try {
            JSONObject requestData = new JSONObject();
            try {
                JSONArray eventsData = new JSONArray();

                eventsData.put(event);

                // This builds one of two request shapes: {eventName: [event]} when type is null,
                // or {eventName: {type: [event]}} otherwise. A JSON failure is logged, and
                // whatever was built so far is still sent.
                if (type == null)
                    requestData.put(eventName, eventsData);
                else {
                    JSONObject extraData = new JSONObject();
                    extraData.put(type, eventsData);
                    requestData.put(eventName, extraData);
                }

                // Only positive values add the "type" field. Zero and negatives leave the request
                // without it.
                if (isBackground > 0) {
                    requestData.put("type", isBackground);
                }
            } catch (Throwable e) {
                LogUtil.logError(TAG, "", e);
            }

            LogUtil.log(TAG, requestData.toString());
            // ReportRecorder.start is called before every direct upload.
            ReportRecorder.start(context);
            result = ServiceFacade.send(context, requestData);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "upload", e);
        }
        // This is false whenever building or sending throws. Callers treat false as "not sent" and
        // may cache the event.
        return result;
    }

    /**
     * 【下载事件入口】：以 __DC_DOWN__ 事件记录下载数据。
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param si
     *            -- session标识
     * @param type
     *            -- 类型
     * @param fm
     *            -- 渠道号
     * @param pos
     *            -- 下载发起端
     * @param at
     *            -- 下载方式
     * @param rid
     *            -- 下载ID
     * @param label
     *            -- 下载文件地址标识
     * @param dataUploadLevel
     *            -- DataUploadLevel选项
     * @param samplingPlan
     *            -- SamplingPlan选项
     */
    public static void onDownEvent(Context context, String si, long type, String fm, String pos, String at, String rid, String label, DataUploadLevel dataUploadLevel, SamplingPlan samplingPlan) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("si", si);
            map.put("type", String.valueOf(type));
            map.put("fm", fm);
            map.put("pos", pos);
            map.put("at", at);
            map.put("rid", rid);
            map.put("label", label);

            // All download fields are sent as string attributes of a single event with value 1.
            // Null arguments become null map values.
            onEvent(context, "__DC_DOWN__", map, 1, dataUploadLevel, samplingPlan);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onDownEvent", e);
        }
    }

    private static void recordEvent(Context context, String id, String label, HashMap map, int value, DataUploadLevel level, SamplingPlan plan, String extensions, AbTestTag abTestTag) {
        try {
            // Every onEvent and onStatusEvent overload ends up here. A failure is logged and never
            // reaches the caller.
            TaskPool.recordEvent(context, id, label, map, value, level, plan, extensions, abTestTag);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onEvent", e);
        }
    }

    /**
     * Call this method to log the end of session.
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     */
    public static void onPause(Context context) {
        if (!activityCallbacksRegistered) {
            // This uses the page recorded by the last startSession. It is null if no resume has
            // happened.
            recordPause(ContextUtil.getAppContext(context), sessionPage, System.currentTimeMillis());
        }
    }

    private static void recordPause(Context context, String page, long pauseTime) {
        try {
            // A pause with no recorded start, where sessionStartTime is 0 or less, is dropped. The
            // warning is printed only when logging is enabled.
            if (sessionStartTime <= 0) {
                if (isLoggingEnabled())
                    Log.w(TAG, "start is 0");
            } else {
                final Context appContext = context;
                // The session start is copied before queuing because a later resume may overwrite
                // sessionStartTime before this task runs.
                final long startTime = sessionStartTime;
                final long endTime = pauseTime;
                final String p = page;
                ReportTask task = new ReportTask() {
                    @Override
                    public void runTask() {
                        try {
                            // The session end time is stored before the session and page records
                            // are written.
                            SessionUtil.saveSessionEnd(appContext, endTime);
                            recordSessionEnd(appContext, p, startTime, endTime);
                        } catch (Throwable e) {
                            if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(appContext), 2)) {
                                onError(appContext, LogUtil.getStackTrace(e), "dcsdk");
                            }
                        }
                    }
                };
                executor.execute(task);
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPause", e);
        }
    }

    private static void recordSessionEnd(Context context, String page, long startTime, long endTime) {
        if (!initialized) {
            init(context);
        }
        // The session is saved with its length in milliseconds. For example, a start of 2000 and
        // an end of 9000 save 7000. A page record is added only while duration tracking is on.
        SessionUtil.saveSession(context, page, endTime - startTime, endTime);
        if (durationTrackEnabled) {
            recordPage(context, page, startTime, endTime, null, null, AbTestTag.A);
        }
    }

    /**
     * Call this method to log the start of the session. It Should be called in
     * the onResume() of all the activities in your application.
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     */
    public static void onResume(Context context) {
        try {
            if (!activityCallbacksRegistered) {
                // The page name comes from LogUtil.getCurrentPage for the given context.
                startSession(ContextUtil.getAppContext(context), LogUtil.getCurrentPage(context), System.currentTimeMillis());
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onResume", e);
        }
    }

    public static void onResume(Context context, String pageName) {
        try {
            if (!activityCallbacksRegistered) {
                startSession(ContextUtil.getAppContext(context), pageName, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onResume", e);
        }
    }

    /**
     * record session start time.
     */
    private static void startSession(Context context, String page, long startTime) {
        try {
            // These two fields are written on the caller's thread before the task is queued, so a
            // pause that follows right away already sees the new start and page.
            sessionStartTime = startTime;
            sessionPage = page;
            LogUtil.log("Session", "onResume------->" + sessionPage);
            final Context appContext = context;
            final long start = startTime;
            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    try {
                        postOnResume(appContext, start);
                    } catch (Throwable e) {
                        if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(appContext), 2)) {
                            onError(appContext, LogUtil.getStackTrace(e), "dcsdk");
                        }
                    }
                }
            };
            executor.execute(task);

        } catch (Throwable e) {
            LogUtil.logError(TAG, "", e);
        }
    }

    private static void postOnResume(Context context, long startTime) {
        try {
            init(context);
            // reportResume is only reached when checkResume returns true. In this file it
            // therefore always gets newSession = true.
            Boolean checkResume = SessionUtil.checkResume(context, startTime);
            if (checkResume) {
                reportResume(context, checkResume);
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "postonResume", e);
        }
    }

    /**
     * Set an Page to track the duration manually.<br>
     * Call this method together with
     * {@link QHStatAgent#onPageEnd(Context, String)}
     * 
     * @param context
     *            The context of the current Activity object.
     * @param page
     *            Current page id.
     */
    public static void onPageStart(Context context, String page) {
        try {
            if (!initialized) {
                init(context);
            }

            pageStartTime = System.currentTimeMillis();
            pageStartId = page;
            LogUtil.log("Page", "Start:" + page + "," + pageStartTime);

        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPageStart", e);
        }
    }

    /**
     * Set an Page end to track the duration for a specified id manually.
     * 
     * @param context
     *            The context of the current Activity object.
     * @param page
     *            Current page id.
     */
    public static void onPageEnd(Context context, String page) {
        try {
            onPageEnd(context, page, null, null, AbTestTag.A);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPageEnd", e);
        }
    }

    /**
     * Set an Page end to track the duration for a specified id manually.
     * 
     * @param context
     *            The context of the current Activity object.
     * @param page
     *            Current page id.
     * @param extensions
     *            Extension parameters,The format is
     *            key=value[,key=value],Multi value to "," segmentation;
     */
    public static void onPageEnd(Context context, String page, String extensions) {
        try {
            onPageEnd(context, page, extensions, null, AbTestTag.A);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPageEnd", e);
        }
    }

    /**
     * Set an Page end to track the duration for a specified id manually.
     * 
     * @param context
     *            The context of the current Activity object.
     * @param page
     *            Current page id.
     * @param extensions
     *            Extension parameters,The format is
     *            key=value[,key=value],Multi value to "," segmentation;
     * @param referrer
     *            last page url.
     * @param abTestTag
     *            group flag
     */
    public static void onPageEnd(Context context, String page, String extensions, String referrer, AbTestTag abTestTag) {
        try {
            long pageEndTime = System.currentTimeMillis();
            // The start fields are read once and never cleared. Repeated onPageEnd calls after a
            // single onPageStart all measure from that same start.
            String startPageId = pageStartId;
            long startTime = pageStartTime;

            LogUtil.log("Page", "End:" + page + "," + pageEndTime + ",startId=" + startPageId);
            // The comparison ignores case. When the ending page differs from the last started
            // page, both are recorded with the same start and end times. Without a prior
            // onPageStart, startPageId is null and pageStartTime is 0, so an extra record with a
            // null page is queued and both durations equal the current time in milliseconds. A
            // null page throws here, and nothing is recorded.
            if (!page.equalsIgnoreCase(startPageId)) {
                recordPage(ContextUtil.getAppContext(context), startPageId, startTime, pageEndTime, extensions, referrer, abTestTag);
            }
            recordPage(ContextUtil.getAppContext(context), page, startTime, pageEndTime, extensions, referrer, abTestTag);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "onPageEnd", e);
        }
    }

    private static void recordPage(Context context, final String page, final long startTime, final long endTime, final String extensions, final String referrer, final AbTestTag abTestTag) {
        final Context appContext = context;
        ReportTask task = new ReportTask() {
            @Override
            public void runTask() {

                try {
                    if (!initialized) {
                        init(appContext);
                    }

                    // Duration is end minus start in milliseconds. For example, a start of 1000
                    // and an end of 6500 give 5500.
                    long duration = endTime - startTime;
                    // A page is recorded only when switch 11 is on and shouldReport allows
                    // "activity". Otherwise only a log line is written.
                    if (ContextUtil.getSwitches(appContext).isEnabled(11) && ContextUtil.shouldReport(appContext, "activity")) {
                        // The upload level for pages comes from the "DataUploadLevelPage"
                        // preference, with "L5" as the default. A stored value other than L1, L5
                        // or L9 makes valueOf throw, and that is reported through the catch below
                        // as a dcsdk error.
                        String activityDataUploadLevel = ReportPrefs.getString(appContext, "DataUploadLevel" + DataType.Page.name(), "L5");

                        JSONObject activityInfo = EventBuilder.buildPage(page, startTime, endTime, duration, extensions, null, 0L, referrer, abTestTag);

                        LogUtil.log(TAG, activityInfo.toString());
                        CacheStore.save(appContext, SessionUtil.getSessionId(appContext), activityInfo, DataUploadLevel.valueOf(activityDataUploadLevel));

                        if (QHConfig.isDebugMode(appContext) && LogUtil.isDebugMode(appContext)) {
                            LogUtil.log("activityInfo", activityInfo.toString());
                            LogUtil.postDebugData(appContext, true);
                        }

                    } else {
                        LogUtil.log(TAG, "ActivityFlag:" + ContextUtil.getSwitches(appContext).isEnabled(11) + ",shouldReport:" + ContextUtil.shouldReport(appContext, "activity"));
                    }
                } catch (Throwable e) {
                    if (LogUtil.isLevelEnabled(ContextUtil.getErrorConfig(appContext), 2)) {
                        onError(appContext, LogUtil.getStackTrace(e), "dcsdk");
                    }
                    LogUtil.logError(TAG, "", e);
                }
            }
        };
        executor.execute(task);
    }

    private static void reportResume(Context context, Boolean newSession) {

        JSONObject clientInfo = ClientDataUtil.build(context, LogUtil.getClientData(context), false);

        LogUtil.log(TAG, clientInfo.toString());
        // The 3L flag marks a new session and 0L marks a continuing one.
        CacheStore.save(context, clientInfo, newSession ? 3l : 0l,
                DataUploadLevel.L5);

        // In debug mode the client data is posted at once. Otherwise uploadFailed is set, which
        // lets the connectivity and screen-on listener post it later.
        if (LogUtil.isDebugMode(context)) {
            LogUtil.postDebugData(context, newSession);
        } else {
            LogUtil.log("clientData", clientInfo.toString());
            setUploadFailed(true);
        }
    }

    /**
     * Send the common data to the server manually.
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     */
    public static void upload(Context context) {
        try {
            init(context);

            // init runs first, so an upload can be triggered before any other call.
            LogUtil.postDebugData(context, true);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "upload", e);
        }
    }

    /**
     * Set the data transmission policy. Only 0 and 1 are accepted.
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param reportType
     *            -- report policy, 0 or 1.
     */
    @SuppressLint("InlinedApi")
    public static void setDefaultReportPolicy(Context context, int reportType) {
        try {
            init(context);

            Context appContext = ContextUtil.getAppContext(context);
            LogUtil.log("reportType", "" + reportType);

            // Any value other than 0 or 1 is ignored, and nothing is stored.
            if (reportType != 1
                    && reportType != 0) {
                return;
            }
            // Switching from 0 to 1 posts cached data at once. Switching from 1 to 0 calls
            // switchToPolicy. If the policy does not change, neither happens. In all accepted
            // cases the value is then stored as a Long.
            if (reportType == 1
                    && LogUtil.getReportPolicy(appContext) == 0) {
                LogUtil.postDebugData(appContext, false);
            } else if (reportType == 0
                    && LogUtil.getReportPolicy(appContext) == 1) {
                LogUtil.switchToPolicy(appContext);
            }

            PrefUtil.put(appContext, "local_report_policy",
                    Long.valueOf(reportType));
        } catch (Throwable e) {
            LogUtil.logError(TAG, "setDefaultReportPolicy", e);
        }
    }

    /**
     * Set the flag for whether printing log infomation or not.
     */
    public static void setLoggingEnabled(boolean bln) {
        // In this file the flag only controls the warning printed for a pause without a start.
        loggingEnabled = bln;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setTags(Context context, final String tags) {
        try {
            final Context appContext = ContextUtil.getAppContext(context);
            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    // The tag is stored in preferences first and then written into the cached
                    // client data.
                    ReportPrefs.putString(appContext, "tag", tags);
                    ClientDataUtil.update(appContext, LogUtil.getClientData(appContext), "tag", tags);
                }
            };
            executor.execute(task);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "setTags", e);
        }
    }

    /**
     * 设置扩展标签。
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param tag
     *            -- 标签值
     * @param index
     *            -- 标签位置
     */
    public static void setExtraTag(Context context, final String tag, final ExtraTagIndex index) {
        try {
            // A null context logs a warning and returns before anything is queued.
            if (context == null) {
                LogUtil.logWarn(TAG, "参数context为空值，请传入非空值");
                return;
            }
            final Context appContext = ContextUtil.getAppContext(context);
            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    ReportPrefs.putExtraTag(appContext, tag, index);
                    ClientDataUtil.update(appContext, tag, index, null);
                }
            };
            executor.execute(task);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "setExtraTag", e);
        }
    }

    /**
     * 设置用户id，为了区分用户。
     * 
     * @param context
     *            -- The current Context. Either an Activity or an Application
     *            context.
     * @param userId
     *            -- 用户id
     */
    public static void setUserId(Context context, final String userId) {
        try {
            final Context appContext = ContextUtil.getAppContext(context);
            ReportTask task = new ReportTask() {
                @Override
                public void runTask() {
                    // The user id is stored under "uid" in preferences and under "u" in the client
                    // data.
                    ReportPrefs.putString(appContext, "uid", userId);
                    ClientDataUtil.update(appContext, LogUtil.getClientData(appContext), "u", userId);
                }
            };
            executor.execute(task);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "setUserId", e);
        }
    }

    /**
     * 设置渠道号。
     * 
     * @param context
     *            The context of the current Activity object.
     * @param value
     *            -- 渠道号
     */
    public static void setChannel(Context context, String value) {
        try {
            // The channel is held only in a static field. getChannel ignores its context and
            // returns null until this has been called in the current process.
            channel = value;
            ClientDataUtil.update(context, LogUtil.getClientData(context), "ch", value);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "setChannel", e);
        }
    }

    public static String getChannel(Context context) {
        return channel;
    }

    /**
     * 获取m2。<br>
     * 
     * @param context
     *            The context of the current Activity object.
     */
    public static String getM2(Context context) {
        // This returns an empty string when the lookup throws.
        String value = "";
        try {
            value = LogUtil.getM2Value(context);
        } catch (Throwable e) {
            LogUtil.logError(TAG, "getM2", e);
        }
        return value;
    }

    /**
     * 设置是否统计每个activity的打开关闭的时长。
     * 
     * @param context
     *            The context of the current Activity object.
     */
    public static void openActivityDurationTrack(Context context, boolean enable) {
        try {
            init(context);
            // This flag only affects pages recorded from session pauses. onPageEnd records its
            // pages whatever the flag is.
            durationTrackEnabled = enable;
        } catch (Throwable e) {
            LogUtil.logError(TAG, "openActivityDurationTrack", e);
        }
    }

    private static boolean isBackgroundDataSent(Context context) {
        boolean result = false;
        try {
            // Data counts as sent when the SurvivalSendDate key exists, whatever its value. This
            // returns false if the lookup throws.
            result = SurvivalPrefs.contains(context,
                    SurvivalPrefs.SurvivalKey.SurvivalSendDate.name());
        } catch (Throwable e) {
            LogUtil.logError(TAG, "checkBackgroundDataIsSend", e);
        }
        return result;
    }

    private static boolean isBackgroundDataDue(Context context) {
        boolean result = false;
        try {
            // The due check uses the interval from ContextUtil. This returns false if the check
            // throws.
            result = SurvivalPrefs.isIntervalElapsed(context, SurvivalPrefs.SurvivalKey.SurvivalSendTime.name(),
                    ContextUtil.getSurvivalInterval(context));
        } catch (Throwable e) {
            LogUtil.logError(TAG, "checkBackgroundDataInterval", e);
        }
        return result;
    }

    /**
     * 检查是否需要在后台上传数据。
     * <p>
     * 网络变化或亮屏时检测，满足条件则启动后台上报服务。
     */
    public static void survivalFeedback(Context context) {
        try {
            final Context appContext = ContextUtil.getAppContext(context);
            LogUtil.log("survivalFeedback", "registed=" + survivalFeedbackRegistered);

            if (!survivalFeedbackRegistered) {
                NetworkMonitor.register(appContext,
                        new NetworkMonitor.ConnectivityListener() {
                            @Override
                            public void onConnectivityChanged(boolean available,
                                    int networkClass) {
                                LogUtil.log("survivalFeedback",
                                        "onConnectivityChanged:networkIsAvailable="
                                                + available
                                                + ",networkClass=" + networkClass);
                                onNetworkChanged(available, networkClass);
                            }

                            @Override
                            public void onScreenOn(boolean networkIsAvailable,
                                    int networkClass) {

                                LogUtil.log("survivalFeedback",
                                        "onScreenOn:networkIsAvailable="
                                                + networkIsAvailable
                                                + ",networkClass=" + networkClass);
                                onNetworkChanged(networkIsAvailable,
                                        networkClass);
                            }

                            @Override
                            public void onScreenOff(boolean networkIsAvailable,
                                    int networkClass) {
                            }

                            private void onNetworkChanged(boolean available,
                                    int networkClass) {
                                LogUtil.log("survivalFeedback",
                                        "当前网络名称："
                                                + networkClass
                                                + ",networkIsAvailable:"
                                                + available);
                                try {
                                    // Manual mode never starts the background service. Debug mode
                                    // starts it on every connectivity or screen-on event, whether
                                    // or not data was already sent.
                                    if (!QHConfig.isManualMode(appContext)) {

                                        // 首先根据module初始化模式选择发送策略
                                        if (QHConfig.isDebugMode(appContext)) {
                                            LogUtil.log("survivalFeedback",
                                                    "当前开启了调试模式");
                                            startSurvivalService(appContext);
                                        } else {
                                            // networkClass -101 skips the due-time check and
                                            // starts the service as soon as nothing has been
                                            // marked sent. Any other class also needs the interval
                                            // to be due.
                                            if (networkClass == -101) {
                                                if (!isBackgroundDataSent(appContext)) {
                                                    startSurvivalService(appContext);
                                                }
                                            } else if (isBackgroundDataDue(appContext)) {
                                                if (!isBackgroundDataSent(appContext)) {
                                                    startSurvivalService(appContext);
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    LogUtil.logError(TAG, "", e);
                                }
                            }
                        });
                // The flag is set only after registration succeeds. If registration throws, a
                // later call tries again.
                survivalFeedbackRegistered = true;
            }
        } catch (Throwable e) {
            LogUtil.logError(TAG, "checkBackgroundDataInterval", e);
        }
    }
}
