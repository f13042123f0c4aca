/*
 * Sends one named app event, with app and device identifiers, as a POST form to
 * SdkConfig.ADV_EVENT_UPLOAD_URL. submitUpload queues a task on an executor created on first use;
 * the task calls uploadEvent, which builds the form with buildParams. Failures are logged and
 * dropped without retry.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.DeviceIds;
import com.qihoo.sdk.report.header.HashUtils;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AdvEventUploader {


    /**
     * Created once by getExecutor and shared by every submitUpload call.
     */
    private static volatile ExecutorService executor = null;

    /**
     * A non-200 response or any I/O error is logged and rethrown wrapped in a new Exception;
     * submitUpload's task only logs it.
     */
    private static void uploadEvent(Context context, String appevent) throws Exception {
        String params = buildParams(context, appevent);
        HttpURLConnection conn = null;
        try {
            conn = CommonUtil.openConnection(SdkConfig.ADV_EVENT_UPLOAD_URL, "POST", params, "UTF-8");
            if (conn.getResponseCode() != 200) {
                throw new Exception("upload failed");
            }
        } catch (Throwable e) {
            CommonUtil.logError("AdvEventManager", "readFromPath", e);
            throw new Exception(e);
        } finally {
            if (conn != null) {
                // The response stream is closed before disconnecting. This runs even after a
                // failed response, as long as a connection was opened; there getInputStream throws
                // and only the disconnect is left.
                try {
                    CommonUtil.closeStream(conn.getInputStream());
                } catch (Throwable ignored) {
                }
                conn.disconnect();
            }
        }
    }

    private static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            // Locks on EventReporter.class rather than this class, so creation here is serialized
            // with EventReporter.getExecutor.
            synchronized (EventReporter.class) {
                if (executor == null) {
                    // Zero core threads, at most one worker and an unbounded queue: tasks run one
                    // at a time in submission order, and with zero keep-alive an idle worker ends
                    // at once.
                    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                    WatcherHandlerManager.getInstance(context);
                    executor = WatcherHandlerManager.wrapExecutor(poolExecutor);
                }
            }
        }
        return executor;
    }

    /**
     * 组装参数
     */
    public static String buildParams(Context context, String appevent) {
        // The limit flag picks the optional device fields: index 0 adds model, 5 manufacturer, 4
        // brand.
        ControlFlag controlFlag = SdkConfig.getLimitFlag(context);

        StringBuilder params = new StringBuilder();
        // appkey, oaid, androidid, os, vc, ch, pkg, u and event_name are always present; gaid and
        // imei_md5 only when non-empty, and a missing uid shows up as the text null.
        params.append("appkey=" + CommonUtil.getAppKey(context));
        String gaid = DeviceIds.getGoogleAdvertisingId(context);
        if (!TextUtils.isEmpty(gaid)) {
            params.append("&gaid=" + gaid);
        }
        params.append("&oaid=" + DeviceIds.getOaid(context));
        params.append("&androidid=" + CommonUtil.getAndroidId(context));
        String imei = CommonUtil.getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            // Only the MD5 hash of the IMEI is sent, never the raw value.
            params.append("&imei_md5=" + HashUtils.md5(imei));
        }
        params.append("&os=0");
        params.append("&vc=2.16.7_1aaf24f5");
        if (controlFlag.isEnabled(0)) {
            String model = Build.MODEL;
            // Values longer than 20 characters are left out, not shortened; for example, a
            // 25-character model name adds no model field.
            if (model.length() <= 20) {
                params.append("&model=" + model);
            }
        }
        if (controlFlag.isEnabled(5)) {
            String mf = Build.MANUFACTURER;
            if (mf.length() <= 20) {
                params.append("&mf=" + mf);
            }
        }
        if (controlFlag.isEnabled(4)) {
            String br = Build.BRAND;
            if (br.length() <= 20) {
                params.append("&br=" + br);
            }
        }
        params.append("&ch=" + CommonUtil.getChannel(context));
        params.append("&pkg=" + context.getPackageName());
        params.append("&u=" + PrefsStore.getPref(context, "uid", null));
        params.append("&event_name=" + appevent);
        return params.toString();
    }

    /**
     * 发送日志
     *
     * @param cxt
     */
    public static void submitUpload(final Context cxt, final String appevent) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    uploadEvent(cxt, appevent);
                } catch (Throwable e) {
                    CommonUtil.logError("AdvEventManager", "", e);
                }
            }
        };
        // Each call queues one task; uploads run one after another on the single worker.
        getExecutor(cxt).execute(task);
    }
}
