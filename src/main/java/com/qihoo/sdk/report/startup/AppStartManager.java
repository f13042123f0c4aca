/*
 * Uploads the SDK header once after app start and again on every connectivity change. Each time,
 * it decides from configuration modes, the network type and stored send records. start registers
 * one connectivity listener; both its first call and every callback go through handleFeedback,
 * which decides whether to call upload. upload queues a ReportTask on a shared executor created on
 * first use. That task initializes the stores and the service connection, takes a named lock and
 * sends the header through ServiceFacade. On success it records send date and time in
 * SurvivalPrefs; on failure it caches the header locally when no save record exists yet.
 */
package com.qihoo.sdk.report.startup;

import android.content.Context;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.ReportTask;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.ConnectivityMonitor;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.SurvivalPrefs;
import com.qihoo.sdk.report.header.UploadLock;
import com.qihoo.sdk.report.store.StatReporter;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 负责在App启动后上传Header数据
 */
public class AppStartManager {

    /**
     * Makes start do its work only once: the listener is registered and the first check runs a
     * single time. It is read and written only inside the synchronized start.
     */
    private static boolean started = false;
    /**
     * Created on first use in upload with double-checked locking; volatile so other threads see
     * the executor only once it is fully assigned.
     */
    private static volatile ExecutorService executor;

    /**
     * Synchronized so two concurrent first calls cannot both pass the started check; later calls
     * return without doing anything.
     */
    public static synchronized void start(final Context context) {
        if (!started) {
            started = true;
            // The first check uses the network type read now; the callbacks pass their own type
            // instead.
            final int networkType = CommonUtil.getNetworkType(context);
            handleFeedback(context, networkType);
            ConnectivityMonitor.register(context, new ConnectivityMonitor.ConnectivityListener() {

                @Override
                public void onNetworkConnected(boolean isMobileNetwork, int netType) {
                    handleFeedback(context, netType);
                }

                @Override
                public void onNetworkDisconnected(boolean isMobileNetwork, final int netType) {

                    // A disconnect also runs the check, so an upload can still be queued from the
                    // debug branch or when nothing is recorded for today.
                    handleFeedback(context, netType);
                }

                @Override
                public void onForeground() {
                }
            });
        }
    }

    /**
     * 根据运行模式、网络类型和发送记录决定是否上传
     *
     * @param context
     * @param networkType
     */
    private static void handleFeedback(final Context context, final int networkType) {
        CommonUtil.logInfo("survivalFeedback", "当前网络名称：" + networkType);
        // Any failure in the mode checks or in queuing is logged and swallowed, so a connectivity
        // callback never throws.
        try {
            // 手动模式不提交
            if (QHConfig.isManualMode(context)) {
                return;
            }
            // 省流量模式
            if (QHConfig.isSafeModel(context)) {
                return;
            }
            // 调试模式
            if (QHConfig.isDebugMode(context)) {
                CommonUtil.logInfo("survivalFeedback", "当前开启了调试模式");
                upload(context);
            } else if (networkType == -101) {
                if (!wasSentToday(context)) {
                    upload(context);
                }
            } else if (shouldSendByTime(context)) {
                upload(context);
            } else if (!wasSentToday(context)) {
                upload(context);
            }
        } catch (Throwable e) {
            CommonUtil.logError("AppStartManager", "", e);
        }
    }


    /**
     * 如果服务相应了,今天发送过,则不重复发送
     *
     * @param context
     * @return
     */
    private static boolean wasSentToday(Context context) {
        // Reads the SurvivalSendDate record, which the upload task writes only after
        // ServiceFacade.send succeeds.
        return SurvivalPrefs.hasRecord(context, SurvivalPrefs.SurvivalKey.SurvivalSendDate.name());
    }

    /**
     * 超过设定间隔时间
     *
     * @param context
     * @return
     */
    private static boolean shouldSendByTime(Context context) {
        // Compares the SurvivalSendTime stamp, also written only on success, with the interval
        // SdkConfig returns.
        return SurvivalPrefs.isIntervalElapsed(context, SurvivalPrefs.SurvivalKey.SurvivalSendTime.name(), SdkConfig.getSurvivalInterval(context));
    }


    /**
     * 上报数据,第一步主要是上报报头
     *
     * @param context
     */
    private static void upload(final Context context) {
        // The queued task uses only the application context, never the context passed in.
        final Context appContext = context.getApplicationContext();
        CommonUtil.logInfo("AppStartManager", "upload()");
        // SdkConfig is initialized on the calling thread before the task is queued; the rest of
        // the setup runs inside the task.
        SdkConfig.init(appContext);
        CommonUtil.logInfo("AppStartManager", "后台活跃上传服务已启动");
        ReportTask task = new ReportTask(true) {
            @Override
            public void run() {
                UploadLock uploadLock = null;
                try {
                    PrefsStore.init(appContext);
                    SdkConfig.initSession(appContext);// session id
                    //初始化数据管理器
                    if (!StatReporter.isInitialized()) {
                        StatReporter.init(appContext);
                    }
                    //初始化服务连接
                    if (!ServiceFacade.isInitialized()) {
                        ServiceFacade.init(appContext);
                    }
                    // The app_start lock stops overlapping tasks from sending at the same time; if
                    // tryLock fails, this run is dropped, not retried.
                    uploadLock = UploadLock.createLock(appContext, "app_start");
                    if (!uploadLock.tryLock()) {
                        CommonUtil.logInfo("AppStartManager", "locked");
                        return;
                    }
                    // 读取心跳内容
                    JSONObject headerJson = HeaderBuilder.getHeader(appContext, CommonUtil.getAppKey(appContext));
                    JSONObject jo = new JSONObject();
                    jo.put("header", headerJson);
                    jo.put("type", 1);
                    CommonUtil.logInfo("AppStartManager", jo.toString());
                    // 通过服务发送报头
                    if (!ServiceFacade.send(appContext, jo)) {
                        CommonUtil.logInfo("AppStartManager", "发送失败，加入本地缓存");
                        if (!SurvivalPrefs.hasRecord(appContext, SurvivalPrefs.SurvivalKey.SurvivalSaveDate.name())) {
                            StatReporter.reportData(appContext, headerJson, 1, QHStatAgent.DataUploadLevel.L5);
                            // 设置存入时间
                            SurvivalPrefs.markRecorded(appContext, SurvivalPrefs.SurvivalKey.SurvivalSaveDate.name());
                        }
                    } else {
                        // 记录发送状态
                        SurvivalPrefs.markRecorded(appContext, SurvivalPrefs.SurvivalKey.SurvivalSendDate.name());
                        // 记录发送时间
                        SurvivalPrefs.recordTime(appContext, SurvivalPrefs.SurvivalKey.SurvivalSendTime.name());
                    }
                } catch (Throwable e) {
                    // The error goes to QHStatAgent.onError only when feedback flag 2 is set; it
                    // is logged in every case.
                    if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2)) {
                        String tra = CommonUtil.getStackTraceString(e);
                        QHStatAgent.onError(appContext, tra, "dcsdk");
                    }
                    CommonUtil.logError("AppStartManager", "", e);
                } finally {
                    // Failures in unlock or close are ignored, so they cannot throw out of the
                    // task.
                    if (uploadLock != null) {
                        try {
                            uploadLock.unlock();
                            uploadLock.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        if (executor == null) {
            synchronized (AppStartManager.class) {
                if (executor == null) {
                    // WatcherHandlerManager is set up with the application context before it wraps
                    // the new executor.
                    WatcherHandlerManager.getInstance(appContext);
                    executor = WatcherHandlerManager.wrapExecutor(CommonUtil.createExecutor());
                }
            }
        }
        executor.execute(task);
    }

}
