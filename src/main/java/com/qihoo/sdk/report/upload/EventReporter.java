/*
 * Builds custom events and stores them, and provides the shared single-thread executor that
 * NetworkChecker also uses. reportEvent initializes the SDK, checks the custom-event permission
 * and sampling, and marks the session end through HeaderBuilder. It then builds the event with
 * EventBuilder and passes it to StatReporter at level L5. An L9 level, or debug mode with a
 * network, also sets the L9 flag and enables upload.
 */
package com.qihoo.sdk.report.upload;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.qihoo.qpush.report.AbTestTag;
import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.EventBuilder;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.store.StatReporter;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 上报事件类
 */
public class EventReporter {

    /**
     * Created on first use in getExecutor; volatile for the double-checked locking there.
     */
    private static volatile ExecutorService executor = null;

    public static ThreadLocal threadLocal = new ThreadLocal();

    /**
     * Double-checked creation of one wrapped single-thread executor shared by every caller;
     * AdvEventUploader locks the same class object.
     */
    public static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            synchronized (EventReporter.class) {
                if (executor == null) {
                    WatcherHandlerManager.getInstance(context);
                    executor = WatcherHandlerManager.wrapExecutor(Executors.newSingleThreadExecutor());
                }
            }
        }

        return executor;
    }

    /**
     * 上报自定义事件
     */
    public static void reportEvent(final Context cxt, final String event, final String label, final Map properties,
                                   final int duration, final QHStatAgent.DataUploadLevel uploadLevel,
                                   final QHStatAgent.SamplingPlan samplingPlan,
                                   final String currentPage, final AbTestTag abTestTag) {
        // uploadLevel must be non-null because its name is read outside the try; a null
        // samplingPlan fails inside it and is only logged.
        CommonUtil.logInfo("Event", "onEvent:" + event + ",DataUploadLevel:" + uploadLevel.name());
        QHStatAgent.init(cxt); // 先进行SDK初始化，目的让SDK保证已经初始化
        // Events are built with the resolved context, while the Activity and Service checks use
        // the caller's original context.
        final Context context = SdkConfig.resolveContext(cxt);
        try {
            boolean fromActivity = cxt instanceof Activity;
            boolean fromService = cxt instanceof Service;
            StackTraceElement[] stackTra = null;
            // The stack trace is captured only for callers whose context is neither an Activity
            // nor a Service.
            if (!fromActivity && !fromService) {
                stackTra = Thread.currentThread().getStackTrace();
            }
            final long startedTime = System.currentTimeMillis();
            // 检查是否开通了自定义事件权限
            if (!SdkConfig.getLimitFlag(context).isEnabled(16) && !event.startsWith("$")) {
                CommonUtil.logWithCause("Event", "Qdas SDK  没有开通\'自定义事件\'权限，如需开通，请联系数据中心", null);
                return;
            }
            // Sampling is decided per plan name by SdkConfig; an unsampled event is dropped before
            // any session state changes.
            boolean isOnline = SdkConfig.isSampled(context, samplingPlan.name());
            if (!isOnline) {
                CommonUtil.logWithCause("Event", "Qdas SDK  \'自定义事件\'设置了\'采样\'，如有问题，请联系数据中心", null);
                return;
            }
            CommonUtil.logInfo("Event", "SamplingPlan:" + samplingPlan.name() + ",shouldReport:" + isOnline);
            // True for Service callers or when the captured trace shows a call through
            // QHStatAgent.onEvent.
            boolean fillLastPage = fromService || CommonUtil.isCalledFrom(stackTra, QHStatAgent.class.getName(), "onEvent");

            HeaderBuilder.setSessionEnd(context, fillLastPage);
            // 生成自定义事件
            JSONObject eventJson = EventBuilder.build(context, event, label, properties, duration, currentPage, abTestTag, startedTime);
            // 发送数据
            StatReporter.reportEvent(context, eventJson, true, QHStatAgent.DataUploadLevel.L5);
            // 强制提交Header的处理
            if (uploadLevel == QHStatAgent.DataUploadLevel.L9 || (QHConfig.isDebugMode(context) && CommonUtil.isNetworkAvailable(context))) {
                // 设置为马上发送Header
                PrefsStore.putFlag(context, "L9");
                CommonUtil.setUploadEnabled(context, true);
            }
        } catch (Throwable e) {
            // The inner try stops error reporting from throwing out of reportEvent.
            try {
                if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2)) {
                    String tra = CommonUtil.getStackTraceString(e);
                    QHStatAgent.onError(context, tra, "dcsdk");
                }
                CommonUtil.logError("Event", "", e);
            } catch (Throwable e1) {
            }
        }
    }
}
