/*
 * Runs report uploads on a timer. start builds a single-thread scheduler and passes the L5
 * interval from CommonUtil.getInterval to reschedule, which plans the first tick from the time of
 * the last upload. upload hands at most one job at a time to a separate executor. That job takes
 * the cross-process "report" lock, records the tick time in memory and in the "tick" file, then
 * stores and sends packages in a bounded loop. The stopped flag gates start. stop shuts down both
 * executors; it runs on going to background (unless background upload is enabled), when the first
 * tick would wait longer than maxDelay, and when nothing needs uploading.
 */
package com.qihoo.sdk.report.upload2;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.ConnectivityMonitor;
import com.qihoo.sdk.report.header.FileUtils;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.UploadLock;
import com.qihoo.sdk.report.startup.Uploader;
import com.qihoo.sdk.report.store.StatReporter;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that drives periodic uploads: a single-thread scheduler fires
 * ScheduledUploadTask every interval seconds, and upload runs at most one upload job at a time.
 */
public final class UploadTimer
{
    /**
     * Created lazily by getInstance; later calls return it whatever context they pass.
     */
    private static UploadTimer sInstance;
    /**
     * Holds the application context, so the process-long singleton never keeps a shorter-lived
     * context alive.
     */
    final Context context;
    /**
     * Caps the do-while in the upload job: retryCount climbs 0 to 3 over the checks, so the body
     * runs at most four times.
     */
    private final int maxRetry = 3;
    private ExecutorService uploadExecutor;
    private ScheduledExecutorService timerExecutor;
    /**
     * Future of the last submitted upload job; while it is not done, upload submits nothing new.
     */
    private Future uploadTask;
    /**
     * The current periodic tick; reschedule cancels it before planning a new one.
     */
    private ScheduledFuture timerTask;
    /**
     * Set by start to 1 in multi-process mode, otherwise to the times argument.
     */
    private long sendInterval = 0;
    /**
     * Reset to 0 by start and incremented on every upload call, including skipped ones.
     */
    private long uploadCount = 0;
    /**
     * Starts true, so the first start runs; only stop or a non-positive interval set it back to
     * true.
     */
    private boolean stopped = true;
    /**
     * Lets the first locked upload job send even when CommonUtil.isUploadAllowed is false; cleared
     * after that attempt whatever its result.
     */
    boolean firstUpload = true;
    int retryCount = 0;
    /**
     * Wall-clock milliseconds at which the last upload job got the lock; also written to the
     * "tick" file for other processes.
     */
    long lastTickTime;
    /**
     * Current tick period in seconds; zero or less shuts the executors down in reschedule.
     */
    long interval;
    /**
     * Longest first delay, in seconds, that reschedule accepts; the constructor replaces the
     * default 30 with SdkConfig's value.
     */
    private long maxDelay = 30;// 30s

    private UploadTimer(Context context) {
        this.context = context.getApplicationContext();
        ConnectivityMonitor.register(this.context, new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnected(boolean onWifi, int ipType) {
            }

            @Override
            public void onDisconnected(boolean hasConnectivity, int ipType) {
            }

            @Override
            public void onBackground() {
                // With background upload disabled, a new thread waits one second and then calls
                // stop, so the callback itself never blocks; an interrupted sleep skips the stop.
                if (!QHConfig.isEnabledBackgroundUpload()) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                stop();
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            }
        });
        maxDelay = SdkConfig.getReportTimerMaxTime(context);
    }

    public synchronized static UploadTimer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UploadTimer(context);
        }
        return sInstance;
    }

    /**
     * Example: interval 60 and last tick 45 s ago give span 45 and firstTick 15, which is within
     * maxDelay 30, so ticks come at 15 s and then every 60 s; a tick 10 s ago gives firstTick 50
     * and stops the timer; lastTickTime 0 gives a huge span and an immediate first tick.
     */
    final void reschedule(long interval) {
        CommonUtil.log("Timer", "上报间隔已由" + this.interval + "变更为：" + interval + "秒");
        this.interval = interval;

        if (timerTask != null && !timerTask.isCancelled()) {
            // cancel(false) lets a tick that is already running finish.
            timerTask.cancel(false);
        }
        if (interval > 0) {
            long time = System.currentTimeMillis();
            long last = getLastTickTime(interval);
            // Math.abs keeps span positive if the clock moved back.
            long span = Math.abs(time - last) / 1000;
            long firstTick = interval > span ? interval - span : 0;
            CommonUtil.log("Timer", "ConnectionTimer interval:" + interval + ",FirstTime:" + firstTick + ",span:" + span + ",last:" + last);
            // Stopping sets stopped, so a later start can schedule again.
            if (firstTick > maxDelay) {
                stop();
            } else {
                // Needs timerExecutor from start and not shut down, since a shut-down executor
                // rejects new tasks.
                timerTask = timerExecutor.scheduleAtFixedRate(new ScheduledUploadTask(this), firstTick, interval, TimeUnit.SECONDS);
            }
        } else {
            //stopped
            if (timerExecutor != null) {
                // Shuts both executors but leaves start free to rebuild them, since stopped
                // becomes true.
                timerExecutor.shutdown();
            }
            if (uploadExecutor != null) {
                uploadExecutor.shutdown();
            }
            stopped = true;
        }
    }

    public synchronized void start(long times) {
        CommonUtil.log("Timer", "start 定时器 times: " + times);
        // Repeated start calls while running do nothing, so times only takes effect after a stop.
        if (stopped) {
            stopped = false;
            uploadCount = 0;
            sendInterval = QHConfig.isMultiProcessMode() ? 1 : times;
            if (timerExecutor == null || timerExecutor.isShutdown()) {
                WatcherHandlerManager.getInstance(context);
                timerExecutor = WatcherHandlerManager.wrapScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
            }

            long interval = CommonUtil.getInterval(context, QHStatAgent.DataUploadLevel.L5);
            reschedule(interval);
        }
    }

    /**
     * Synchronized, as it is called from the background thread, from reschedule and from the
     * upload job. cancel(true) interrupts a tick that is running.
     */
    public synchronized void stop() {
        if (timerTask != null && !timerTask.isCancelled()) {
            timerTask.cancel(true);
        }
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
        if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
            uploadExecutor.shutdown();
        }
        stopped = true;

        CommonUtil.log("Timer", "stoped 定时器");
    }

    /**
     * In single-process mode this returns the in-memory time. In multi-process mode other
     * processes may have uploaded, so when the memory-based first delay is within maxDelay the
     * "tick" file is read and, if non-empty and numeric, replaces lastTickTime; a read or parse
     * error keeps the memory value.
     */
    private long getLastTickTime(long interval) {
        long last = lastTickTime;
        if (QHConfig.isMultiProcessMode()) {// 多进程内存值无法共享
            long time = System.currentTimeMillis();
            long span = Math.abs(time - last) / 1000;
            long firstTick = interval > span ? interval - span : 0;
            if (firstTick <= maxDelay) {
                try {
                    String value = FileUtils.readFile(SdkConfig.getLockFilePath(context, "tick"));
                    CommonUtil.log("Timer", "get lastTickTime:" + value);
                    if (!TextUtils.isEmpty(value)) {
                        last = Long.parseLong(value);
                        lastTickTime = last;
                    }
                } catch (Exception e) {
                    CommonUtil.logError("Timer", "", e);
                }
            }
        }
        return last;
    }

    /**
     * 开始上传数据
     */
    public synchronized void upload() {
        CommonUtil.log("Timer", "call method upload()");
        // Counts every call, even one skipped because a job is running.
        uploadCount = uploadCount + 1;
        //如果正在上传，不要再没有间隔的执行上传操作
        if (uploadTask != null && !uploadTask.isDone()) {
            CommonUtil.log("Timer", "now is uploading data");
        } else {
            if (uploadExecutor == null || uploadExecutor.isShutdown()) {
                WatcherHandlerManager.getInstance(context);
                // The upload executor is rebuilt after stop or on first use.
                uploadExecutor = WatcherHandlerManager.wrapExecutor(CommonUtil.createExecutor());
            }

            uploadTask = uploadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // When nothing needs uploading, this run uploads nothing and stops the timer.
                    if (StatReporter.needsUpload(context)) {
                        UploadLock lock = null;
                        try {
                            CommonUtil.log("Timer", "try upload data");
                            // The lock is shared by name; tryLock does not block, so if another
                            // job or process holds it this job returns without touching the tick
                            // time.
                            lock = UploadLock.createLock(context, "report");
                            if (!lock.tryLock()) {
                                CommonUtil.log("Timer", "locked");
                                return;
                            } else {
                                CommonUtil.log("Timer", "upload");
                            }
                            // The tick is saved before sending, so a failed upload still pushes
                            // back the next planned first tick.
                            lastTickTime = System.currentTimeMillis();
                            CommonUtil.log("Timer", "update lastTickTime:" + lastTickTime);
                            FileUtils.writeFile(SdkConfig.getLockFilePath(context, "tick"), String.valueOf(lastTickTime));
                            try {
                                if (CommonUtil.isUploadAllowed(context) || firstUpload) {
                                    //循环上传，直到没有剩余数据、不允许上传或达到重试上限
                                    retryCount = 0;
                                    // Each pass snapshots preferences, initialises StatReporter's
                                    // store if it is null, persists pending data and sends one
                                    // package. The loop goes on while retries remain, more data
                                    // exists and uploading is allowed. The last clause is always
                                    // true and only increments retryCount.
                                    do {
                                        PrefsStore.updateSnapshot(context);
                                        if (StatReporter.store == null) {
                                            StatReporter.init(context);
                                        }
                                        StatReporter.store.store();
                                        Uploader.sendNextPackage();
                                    } while ((retryCount < maxRetry) && PrefsStore.hasMoreData(context) && CommonUtil.isUploadAllowed(context) && retryCount++ >= 0);
                                }
                            } catch (Throwable e) {
                                CommonUtil.logError("Timer", "", e);
                            } finally {
                                // Runs after any send failure too, so only one first-upload bypass
                                // is ever granted.
                                firstUpload = false;
                            }
                        } catch (Throwable e) {
                            CommonUtil.logError("Timer", "", e);
                        } finally {
                            if (null != lock) {
                                try {
                                    // Unlock comes before close; errors from either are dropped so
                                    // the job still ends normally.
                                    lock.unlock();
                                    lock.close();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }
                    } else {
                        // stop is synchronized, and upload has already returned after submitting,
                        // so this call from the job thread cannot deadlock with it.
                        UploadTimer.this.stop();
                    }
                }
            });
        }
    }
}
