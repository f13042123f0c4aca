/*
 * Sends a statistics event tagged with a report key through EventReporter. In debug builds it
 * first logs all parameters.
 */
package com.qihoo.sdkplugging.util;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.EventReporter;
import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;
import com.qihoo.gamecenter.sdk.common.l.Logger;

import java.util.HashMap;
import java.util.Map;

public class StatReporter {

    public static void report(final String statKey,HashMap<String, String> map) {
        // An empty or null key sends nothing.
        if (!TextUtils.isEmpty(statKey)) {
            if (map == null) {
                map = new HashMap<String, String>();
            }

            // Writes into the caller's map when one is given, so the caller sees the added
            // reportKey.
            map.put("reportKey", statKey);

            if (DebugConfig.isDebug) {
                StringBuilder log = new StringBuilder("上报服务器打点参数：");
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    log.append(entry.getKey() + ":" + entry.getValue() + "  ");
                }
                Logger.d("UsePluginWebSocket", log.toString());
            }
            EventReporter.report(1, 50034, map);
        }
    }
}
