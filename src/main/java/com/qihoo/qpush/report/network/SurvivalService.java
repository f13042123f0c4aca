package com.qihoo.qpush.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.qpush.report.ReportTask;
import com.qihoo.qpush.report.task.TaskPool;
import com.qihoo.sdk.report.header.SurvivalPrefs;
import com.qihoo.sdk.report.upload2.UploadTimer;

/**
 * The background report: uploads what is stored, records when it did, and stops.
 */
public class SurvivalService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskPool.executor.execute(new ReportTask() {
            @Override
            public void runTask() {
                UploadTimer.getInstance(SurvivalService.this).upload();
                SurvivalPrefs.markRecorded(SurvivalService.this, SurvivalPrefs.SurvivalKey.SurvivalSendDate.name());
                SurvivalPrefs.recordTime(SurvivalService.this, SurvivalPrefs.SurvivalKey.SurvivalSendTime.name());
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
