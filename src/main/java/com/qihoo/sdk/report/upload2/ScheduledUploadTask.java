package com.qihoo.sdk.report.upload2;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.CommonUtil;

/**
 * One tick of the upload timer: a fresh round of retries, an upload, and a new schedule when the
 * network now asks for another interval.
 */
final class ScheduledUploadTask implements Runnable {
    private final UploadTimer timer;

    ScheduledUploadTask(UploadTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        timer.retryCount = 0;
        timer.upload();
        long interval = CommonUtil.getInterval(timer.context, QHStatAgent.DataUploadLevel.L5);
        if (interval != timer.interval) {
            timer.reschedule(interval);
        }
    }
}
