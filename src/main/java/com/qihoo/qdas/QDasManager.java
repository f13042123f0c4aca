package com.qihoo.qdas;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.CommonUtil;

import java.util.HashMap;

/**
 * The push part's reports, handed to the stats agent: errors with their type, and events.
 */
public class QDasManager {

    public static void onError(Context context, Throwable error, String type) {
        QHStatAgent.onError(context, CommonUtil.getStackTraceString(error), type);
    }

    /** An event that goes out at once (upload level L9). */
    public static void onRealtimeEvent(Context context, String eventId, HashMap attributes) {
        if (eventId != null) {
            QHStatAgent.onEvent(context, eventId, attributes, 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
        }
    }

    /** A third-party push process started the app's keep-alive service. */
    public static void onThirdPartyAliveEvent(Context context, String eventId) {
        QHStatAgent.onEvent(context, eventId);
    }
}
