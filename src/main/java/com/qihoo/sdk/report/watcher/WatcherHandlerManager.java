/*
 * Sets up a single WatchMonitor that flags tasks running past a threshold and uploads one
 * diagnostic report per overrun. getInstance builds the monitor with a WatcherHandlerImpl listener
 * and starts either a five-second periodic trigger in debug mode or the minute TIME_TICK trigger
 * otherwise. wrapExecutor and wrapScheduledExecutor then attach executors to that monitor through
 * ExecutorWrapper. The listener accepts a target once its tickTime passes thresholdMillis, records
 * its id and posts a JSON report on a one-thread upload queue. With the time tick trigger disabled
 * nothing is built, and executors are returned unwrapped.
 */
package com.qihoo.sdk.report.watcher;

import android.content.Context;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.SdkConfig;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WatcherHandlerManager {
    private static volatile WatcherHandlerManager instance;

    private static volatile WatchMonitor watchMonitor; // 监控器
    private static WatchMonitor.WatchListener listener; // 监听器
    private static volatile Context appContext;
    /**
     * Static and rewritten by the constructor, so it holds 30000 ms unless debug mode sets 5000
     * ms; accept reads it on every tick.
     */
    private static long thresholdMillis = 30 * 1000L; // 默认阈值 30 秒
    /**
     * Core size 0 with an unbounded queue: a worker starts only when none exists, so uploads run
     * one at a time on at most one thread, and that thread ends once the queue drains.
     */
    private static ExecutorService uploadExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    /**
     * 获取单例实例
     *
     * @param context 上下文对象
     * @return WatcherHandlerManager 的单例对象
     */
    public static WatcherHandlerManager getInstance(Context context) {
        // The application context is stored so the static field is not tied to one component; only
        // the first caller's context is kept.
        if (appContext == null) {
            appContext = context.getApplicationContext(); // 获取全局上下文
        }
        // Double-checked locking on the volatile instance builds the manager at most once.
        if (instance == null) {
            synchronized (WatcherHandlerManager.class) {
                if (instance == null) {
                    instance = new WatcherHandlerManager(context);
                }
            }
        }
        return instance;
    }

    private WatcherHandlerManager(Context context) {
        // When disabled, watchMonitor and listener stay null.
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logDebug("WatcherHandlerManager", "time tick monitor is disable", null);
        } else {
            watchMonitor = new WatchMonitor();
            listener = new WatcherHandlerImpl();
            // In debug mode a task is reported once it has run more than 5 s, with ticks every 5
            // s. Otherwise ticks come once a minute, so a task is caught at the first tick after
            // it has run past 30 s.
            if (QHConfig.isDebugMode(context)) {
                thresholdMillis = 5 * 1000L; // 调试模式阈值为 5 秒
                watchMonitor.trigger = watchMonitor.new PeriodicTrigger();
            } else {
                watchMonitor.trigger = watchMonitor.new TimeTickTrigger(appContext);
            }
            // The listener is added before the trigger starts, so the first tick, which
            // PeriodicTrigger fires at once, already includes it.
            watchMonitor.listeners.add(listener); // 注册监听器
            watchMonitor.trigger.start(); // 启动监控
        }
    }

    /**
     * watchMonitor is assigned only in the constructor, so until getInstance has run a null
     * monitor is handed to ExecutorWrapper.wrap.
     */
    public static ExecutorService wrapExecutor(ExecutorService delegate) {
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logDebug("WatcherHandlerManager", "time tick monitor is disable", null);
            return delegate;
        } else {
            return ExecutorWrapper.wrap(delegate, watchMonitor);
        }
    }

    public static ScheduledExecutorService wrapScheduledExecutor(ScheduledExecutorService delegate) {
        if (QHConfig.isDisableTimeTickTrigger()) {
            CommonUtil.logDebug("WatcherHandlerManager", "time tick monitor is disable", null);
            return delegate;
        } else {
            return ExecutorWrapper.wrap(delegate, watchMonitor);
        }
    }

    /**
     * WatcherHandlerImpl - 任务监控监听器实现类
     */
    static final class WatcherHandlerImpl implements WatchMonitor.WatchListener {
        /**
         * Target ids already reported, so each overrun is reported once until the target stops or
         * is reset. Accessed from tick and caller threads, so the set is synchronized.
         */
        private final Set reportedTargets = Collections.synchronizedSet(new HashSet()); // 已经上报的任务集合

        /**
         * 判断某个监控任务是否需要处理
         *
         * @param target 监控任务
         * @return true 表示需要处理，false 表示不处理
         */
        @Override
        public final boolean accept(WatchTarget target) {
            // Example: with a 30000 ms threshold, a target at tickTime 31000 whose id is not in
            // the set is accepted. At the next tick its id is in the set, so it is skipped until a
            // reset or stop removes the id. A tickTime of exactly 30000 is not accepted.
            return target.tickTime > thresholdMillis && !reportedTargets.contains(target.info().id);
        }

        /**
         * 如果该任务未上报，则将其对象上报数据
         *
         * @param target 监控任务
         */
        @Override
        public final void process(WatchTarget target) {
            CommonUtil.logDebug("WatcherHandlerImpl", "process: " + target);
            // The id is recorded before the upload conditions are checked, so an overrun skipped
            // for manual mode, safe mode or no network is not retried on later ticks.
            reportedTargets.add(target.info().id); // 添加到已上报集合
            // 使用线上上报
            if (!QHConfig.isManualMode(appContext) && !QHConfig.isSafeModel(appContext) && CommonUtil.isNetworkAvailable(appContext)) {
                try {
                    Runnable uploadTask = new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                // snapshot is the same object as target, so the fields below are
                                // read when the upload runs, not as they were at the tick.
                                WatchTarget snapshot = target;
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("enqueueTime", snapshot.enqueueTime);
                                jsonObject.put("tickTime", snapshot.tickTime);
                                jsonObject.put("startTime", snapshot.startTime);
                                jsonObject.put("info", snapshot.info().toString());
                                StackTraceElement[] stackTraceElements = snapshot.callerStack;
                                // 设置 callerStack 字段
                                if (stackTraceElements != null && stackTraceElements.length > 0) {
                                    StringBuilder stackTraceString = new StringBuilder();
                                    // Each frame goes on its own line ending with a newline; a
                                    // null or empty stack leaves the field out.
                                    for (StackTraceElement element : stackTraceElements) {
                                        stackTraceString.append(element.toString());
                                        stackTraceString.append("\n");
                                    }
                                    jsonObject.put("callerStack", stackTraceString.toString());
                                }
                                stackTraceElements = snapshot.tickStack;
                                // 设置 tickStack 字段
                                if (stackTraceElements != null && stackTraceElements.length > 0) {
                                    StringBuilder tickStackString = new StringBuilder();
                                    for (StackTraceElement element : stackTraceElements) {
                                        tickStackString.append(element.toString());
                                        tickStackString.append("\n");
                                    }
                                    jsonObject.put("tickStack", tickStackString.toString());
                                }
                                jsonObject.put("packageName", appContext.getPackageName());
                                jsonObject.put("channel", QHStatAgent.getChannel(appContext));
                                jsonObject.put("appkey", CommonUtil.getAppKey());
                                jsonObject.put("androidId", CommonUtil.getAndroidId(appContext));
                                jsonObject.put("isDebug", QHConfig.isDebugMode(appContext));
                                // maxTime records the threshold in force when the upload runs.
                                jsonObject.put("maxTime", thresholdMillis);
                                String jsonData = jsonObject.toString();
                                CommonUtil.logDebug("WatcherHandlerImpl", "jsonData: " + jsonData);
                                // The encoded JSON is sent as the form field content, next to a
                                // fixed p parameter.
                                jsonData = "p=msdk&content=" + CommonUtil.encodeContent(jsonData);  // 编码内容
                                HttpURLConnection conn = null;
                                try {
                                    // 打开 URL 连接并设置属性
                                    conn = CommonUtil.openConnection(SdkConfig.uploadUrl, "POST", jsonData, "UTF-8");
                                    // Any status other than 200 counts as a failure. The error is
                                    // logged here, wrapped and rethrown, then logged again by the
                                    // outer catch, and the upload is not retried.
                                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        throw new Exception("upload failed");
                                    }
                                } catch (Throwable ex) {
                                    CommonUtil.logError("WatcherHandlerImpl", "readFromPath", ex);
                                    throw new Exception(ex);
                                } finally {
                                    if (conn != null) {
                                        // getInputStream on a failed response throws; disconnect
                                        // still runs below.
                                        try {
                                            CommonUtil.closeQuietly(conn.getInputStream());
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            } catch (Throwable e) {
                                CommonUtil.logError("WatcherHandlerImpl", "process", e);
                            }
                        }
                    };
                    // Submitting only queues the task, so process returns at once, while
                    // WatchMonitor still holds its lock.
                    uploadExecutor.submit(uploadTask);
                } catch (Throwable ex) {
                    CommonUtil.logError("WatcherHandlerImpl", "", ex);
                }
            }
        }

        /**
         * 当任务监控器停止时触发的事件
         *
         * @param target 监控任务
         */
        @Override
        public final void onTargetStopping(WatchTarget target) {
            CommonUtil.logDebug("WatcherHandlerImpl", "onTargetStopping: " + target);
            // Clearing the id means a later target with the same id can be reported again.
            reportedTargets.remove(target.info().id);
        }

        /**
         * 当任务开始时触发的事件
         *
         * @param target 监控任务
         */
        @Override
        public final void onTargetStarted(WatchTarget target) {
            CommonUtil.logDebug("WatcherHandlerImpl", "onTargetStarted: " + target);
        }

        /**
         * 当任务注册时触发的事件
         *
         * @param target 监控任务
         */
        @Override
        public final void onTargetRegistered(WatchTarget target) {
            CommonUtil.logDebug("WatcherHandlerImpl", "onTargetRegistered: " + target);
        }

        /**
         * 当任务重置时触发的事件
         *
         * @param target 监控任务
         */
        @Override
        public final void onTargetReset(WatchTarget target) {
            CommonUtil.logDebug("WatcherHandlerImpl", "onTargetReset: " + target);
            // After a reset the target can be reported again once its tickTime passes the
            // threshold anew.
            reportedTargets.remove(target.info().id);
        }
    }
}
