/*
 * Uploads the header to SdkConfig.DAILY_UPLOAD_URL at most once per local calendar day, checked at
 * start and on each connectivity change. start keeps the application context in a static field and
 * registers a listener. Each trigger queues a task that takes the dailyUploadHeader lock, asks
 * isUploadDue and calls uploadDailyHeader. Only a 200 response stores KEY_LAST_UPLOAD_TIME, so a
 * failed day is retried on the next trigger.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.ReportTask;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.ConnectivityMonitor;
import com.qihoo.sdk.report.header.DeviceIds;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.JsonUtil;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.UploadLock;

import java.net.HttpURLConnection;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 0点报头
 */
public final class DailyUploadManager {

    /**
     * Created when the class loads and shared by every scheduled task.
     */
    private static ExecutorService executor = CommonUtil.createExecutor();
    /**
     * Set by start and read by isUploadDue and uploadDailyHeader, so start must have run with a
     * non-null context first.
     */
    private static Context context;

    public static void start(Context context) {
        // A null context makes start do nothing: no listener is registered and nothing is
        // scheduled.
        if (context != null) {
            DailyUploadManager.context = context.getApplicationContext();
            ConnectivityMonitor.register(DailyUploadManager.context, new ConnectivityMonitor.ConnectivityListener() {
                @Override
                public void onNetworkConnected(boolean isMobileNetwork, int netType) {
                    scheduleDailyUpload();
                }

                @Override
                public void onNetworkDisconnected(boolean isMobileNetwork, int netType) {
                    scheduleDailyUpload();
                }

                @Override
                public void onForeground() {
                }
            });
            scheduleDailyUpload();
        }
    }

    private static void scheduleDailyUpload() {
        ReportTask task = new ReportTask(false) {
            @Override
            public void run() {
                UploadLock uploadLock = null;
                try {
                    uploadLock = UploadLock.createLock(context, "dailyUploadHeader");
                    // While the lock is held elsewhere this trigger is skipped; the next trigger
                    // checks again.
                    if (!uploadLock.tryLock()) {
                        CommonUtil.logInfo("DailyUploadManager", "dailyUploadHeader is uploading  ");
                        return;
                    }
                    if (isUploadDue()) {
                        uploadDailyHeader();
                    }
                } catch (Throwable e) {
                    CommonUtil.logError("DailyUploadManager", "upload", e);
                } finally {
                    if (uploadLock != null) {
                        uploadLock.unlock();
                        uploadLock.close();
                    }
                }
            }
        };
        executor.submit(task);
    }

    /**
     * Returns false in manual mode, in safe mode or without a network; otherwise it compares local
     * day numbers.
     */
    static boolean isUploadDue() {
        if (QHConfig.isManualMode(context)) {
            CommonUtil.logInfo("DailyUploadManager", "now is manual mode");
        } else if (QHConfig.isSafeModel(context)) {
            CommonUtil.logInfo("DailyUploadManager", "now is safe mode");
        } else if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logInfo("DailyUploadManager", "network is not available");
        } else {
            // Defaults to 0 when nothing is stored, which maps to an early day number, so the
            // first check is due.
            long lastUploadDate = PrefsStore.getPref(context, "KEY_LAST_UPLOAD_TIME", 0L);
            long nextMillis = System.currentTimeMillis();
            // Day number is (millis + raw offset) / 86,400,000, which ignores daylight saving.
            // Example at +28,800,000: last 50,000,000 gives day 0 and now 60,000,000 gives day 1,
            // so an upload is due even though only 10,000,000 ms have passed.
            boolean isNextDay = (nextMillis + TimeZone.getDefault().getRawOffset()) / (24 * 60 * 60 * 1000) !=
                    (lastUploadDate + TimeZone.getDefault().getRawOffset()) / (24 * 60 * 60 * 1000);
            // The logged value is true when the two days differ.
            CommonUtil.logInfo("DailyUploadManager", "isSameDay: " + isNextDay);
            return isNextDay;
        }
        return false;
    }


    static void uploadDailyHeader() throws Throwable {
        // The header from createHeader gets oaid and gaid added as extra values before it is
        // encoded.
        JSONObject headerJson = HeaderBuilder.createHeader(context, CommonUtil.getAppKey(context));

        // 增加oaid标识, google增加gaid
        JsonUtil.putExtValue(headerJson, "oaid", DeviceIds.getOaid(context));
        JsonUtil.putExtValue(headerJson, "gaid", DeviceIds.getGoogleAdvertisingId(context));

        CommonUtil.logInfo("DailyUploadManager", "headerJson: " + headerJson.toString());
        // The form body carries a fixed p=spg, the app key and the encoded header JSON as content.
        String headerStr = "p=spg&k=" + CommonUtil.getAppKey(context) + "&content=" + CommonUtil.encodeContent(headerJson.toString());
        HttpURLConnection connection = null;
        try {
            connection = CommonUtil.openConnection(SdkConfig.DAILY_UPLOAD_URL, "POST", headerStr, "UTF-8");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // Only a 200 stamps the upload time; any other code or exception is rethrown,
                // leaving the stamp unchanged so the next trigger retries.
                PrefsStore.setPref(context, "KEY_LAST_UPLOAD_TIME", System.currentTimeMillis());
            } else {
                throw new Exception("upload failed");
            }
        } catch (Throwable e) {
            CommonUtil.logError("DailyUploadManager", "readFromPath", e);
            throw new Exception(e);
        } finally {
            if (connection != null) {
                try {
                    CommonUtil.closeStream(connection.getInputStream());
                } catch (Throwable ignored) {
                }
                connection.disconnect();
            }
        }
    }
}
