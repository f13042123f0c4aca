/*
 * Static entry point that hands analytics records to a shared ReportStore. Each call creates the
 * store on first use, looks up the current process name and forwards the record with a type tag
 * and upload level. Events can run the report-policy check afterwards and exceptions always do,
 * and that check may turn uploading off.
 */
package com.qihoo.sdk.report.store;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.header.CommonUtil;

import org.json.JSONObject;

public final class StatReporter {
    public static ReportStore store;

    /**
     * The factory is set up with the context before the store is created from it.
     */
    public static void init(Context context) {
        StoreFactory.initialize(context);
        store = StoreFactory.createStore();
    }

    public static boolean isInitialized() {
        return store != null;
    }

    public static void reportData(Context context, JSONObject data, long sessionId, QHStatAgent.DataUploadLevel uploadLevel) {
        if (store == null) {
            init(context);
        }
        String pn = CommonUtil.getProcessName(context);
        store.storeData(context, pn, data, sessionId, uploadLevel);
    }

    public static void reportEvent(Context context, JSONObject event, boolean uploadNow, QHStatAgent.DataUploadLevel uploadLevel) {
        if (store == null) {
            init(context);
        }

        String pn = CommonUtil.getProcessName(context);
        // Events keep the caller's upload level, while exception and terminate records are always
        // stored at L5.
        store.storeRecord(context, pn, "event", event, uploadLevel);
        if (uploadNow) {
            checkReportPolicy(context);
        }
    }

    public static void reportException(Context context, String data, JSONObject stats) {
        if (store == null) {
            init(context);
        }
        String pn = CommonUtil.getProcessName(context);
        store.storeException(context, pn, "exception", data, stats,
                QHStatAgent.DataUploadLevel.L5);
        checkReportPolicy(context);
    }

    public static void reportTerminate(Context context, JSONObject data) {
        if (store == null) {
            init(context);
        }
        String pn = CommonUtil.getProcessName(context);
        // Terminate records skip the policy check.
        store.storeRecord(context, pn, "terminate", data, QHStatAgent.DataUploadLevel.L5);
    }

    public static boolean needsUpload(Context context) {
        if (store == null) {
            init(context);
        }
        return store.canUpload(context);
    }

    public static boolean isStoreReady(Context context) {
        if (store == null) {
            init(context);
        }
        return store.isReady();
    }

    public static void setConfig(Context context, String name, String value) {
        if (store == null) {
            init(context);
        }
        store.setConfig(context, name, value);
    }

    public static void setControlFlag(Context context, String reason, ControlFlag flag) {
        if (store == null) {
            init(context);
        }
        store.setControlFlag(context, reason, flag);
    }

    /**
     * Policy mode 1 turns uploading off; any other value, e.g. 0, leaves the setting as it was,
     * and nothing here turns it back on. Failures are logged rather than thrown, so a report call
     * does not fail because of this check.
     */
    public static void checkReportPolicy(Context context) {
        try {
            int policyMode = CommonUtil.getReportPolicyMode(context);
            CommonUtil.logDebug("QHStore", "getReportPolicyMode=" + policyMode);
            if (policyMode == 1) {
                CommonUtil.setUploadEnabled(context, false);
            }
        } catch (Throwable ex) {
            CommonUtil.logError("QHStore", "", ex);
        }
    }
}
