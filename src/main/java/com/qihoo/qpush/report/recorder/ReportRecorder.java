package com.qihoo.qpush.report.recorder;

import android.content.Context;

import com.qihoo.qpush.report.QHConfig;
import com.qihoo.sdk.report.startup.AppStartManager;
import com.qihoo.sdk.report.upload.DailyUploadManager;
import com.qihoo.sdk.report.upload2.UploadTimer;

/**
 * Starts the automatic report pipeline (not in manual mode): the start-up report and the daily
 * header upload once, and the upload timer whenever it has stopped.
 */
public class ReportRecorder {
    private static boolean started;

    public static void start(Context context) {
        if (QHConfig.isManualMode(context)) {
            return;
        }
        synchronized (ReportRecorder.class) {
            if (!started) {
                started = true;
                AppStartManager.start(context);
                DailyUploadManager.start(context);
            }
        }
        UploadTimer.getInstance(context).start(1);
    }
}
