package com.qihoo.qpush.report.storage;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.recorder.ReportRecorder;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.store.StatReporter;

import org.json.JSONObject;

/**
 * The agent's records, handed to the SDK's report store (StatReporter); each one stored starts
 * the upload timer if it has stopped.
 */
public class CacheStore {

    /** True once the report store is set up. */
    public static boolean hasData() {
        return StatReporter.isInitialized();
    }

    /** Sets up the report store. */
    public static void flush(Context context) {
        StatReporter.init(context);
    }

    /** True when no package waits for upload. */
    public static boolean isEmpty(Context context) {
        return !StatReporter.needsUpload(context);
    }

    /** An error record of the session. */
    public static void save(Context context, String sessionId, JSONObject error, boolean exception) {
        StatReporter.reportException(context, sessionId, error);
        ReportRecorder.start(context);
    }

    /** A page record of the session. */
    public static void save(Context context, String sessionId, JSONObject page, QHStatAgent.DataUploadLevel level) {
        record(context, "activity", page, level);
    }

    /** A record of its own kind, such as "social". */
    public static void save(Context context, JSONObject record, String kind) {
        record(context, kind, record, QHStatAgent.DataUploadLevel.L5);
    }

    public static void save(Context context, JSONObject event, boolean uploadNow, QHStatAgent.DataUploadLevel level) {
        StatReporter.reportEvent(context, event, uploadNow, level);
        ReportRecorder.start(context);
    }

    /** Client data that opens a package of the given type (3 new session, 0 continuing). */
    public static void save(Context context, JSONObject clientData, long type, QHStatAgent.DataUploadLevel level) {
        StatReporter.reportData(context, clientData, type, level);
        ReportRecorder.start(context);
    }

    private static void record(Context context, String kind, JSONObject record, QHStatAgent.DataUploadLevel level) {
        if (!StatReporter.isInitialized()) {
            StatReporter.init(context);
        }
        StatReporter.store.storeRecord(context, CommonUtil.getProcessName(context), kind, record, level);
        ReportRecorder.start(context);
    }
}
