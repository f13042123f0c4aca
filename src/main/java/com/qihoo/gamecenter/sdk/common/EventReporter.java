package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.header.SdkConfig;

import java.util.HashMap;

/**
 * SDK events (type, event id, attributes) go to the stats agent as custom events named by the id.
 */
public class EventReporter {

    public static void report(Integer type, Integer eventId, HashMap<String, String> attributes) {
        Context context = SdkConfig.getAppContext();
        if (context != null) {
            QHStatAgent.onEvent(context, String.valueOf(eventId), attributes, type);
        }
    }
}
