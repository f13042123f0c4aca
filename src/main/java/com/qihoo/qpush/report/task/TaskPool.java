package com.qihoo.qpush.report.task;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.qpush.report.AbTestTag;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.recorder.ReportRecorder;
import com.qihoo.qpush.report.util.LogUtil;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.upload.EventReporter;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * The agent's task thread; custom events go from here to EventReporter (on the caller's thread,
 * so that it sees who called onEvent), then the upload timer is started.
 */
public class TaskPool {
    public static final ExecutorService executor = CommonUtil.createExecutor();

    @SuppressWarnings("unchecked")
    public static void recordEvent(Context context, String id, String label, HashMap map, int value,
                                   QHStatAgent.DataUploadLevel level, QHStatAgent.SamplingPlan plan,
                                   String extensions, AbTestTag abTestTag) {
        HashMap attrs = map;
        if (!TextUtils.isEmpty(extensions)) {
            attrs = map == null ? new HashMap() : new HashMap(map);
            attrs.put("ext", extensions);
        }
        EventReporter.reportEvent(context, id, label, attrs, value, level, plan, LogUtil.getCurrentPage(context), abTestTag);
        ReportRecorder.start(context);
    }
}
