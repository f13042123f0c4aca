package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.SdkConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
        QHConfig.setLocation(116.4, 39.9);
        SdkConfig.limitItemsDefault |= (1L << 14) | (1L << 15);
    }

    private static JSONObject headerOf(String eventId) {
        for (StatsServer.Received r : server.received) {
            if (r.content != null && r.content.toString().contains("\"" + eventId + "\"")) {
                return r.content.optJSONObject("header");
            }
        }
        return null;
    }

    @Test
    public void agentAndConfigSettersChangeWhatIsSent() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StatsAwait.until("the start-up report", () -> !server.at("/update/update.php").isEmpty());
        QHStatAgent.setTags(context, "vip");
        QHStatAgent.setUserId(context, "u1");
        QHStatAgent.setChannel(context, "ch1");
        QHConfig.setAbTestTag(context, "case1", AbTestTag.B);
        StatsAwait.until("the header values", () -> "u1".equals(HeaderBuilder.getHeader(context, CommonUtil.getAppKey(context)).optString("u")));
        QHStatAgent.onEvent(context, "tagged");
        QHStatAgent.upload(context);
        StatsAwait.until("the tagged event", () -> headerOf("tagged") != null);

        JSONObject header = headerOf("tagged");
        assertEquals("vip", header.getString("tag"));
        assertEquals("u1", header.getString("u"));
        assertEquals("ch1", header.getString("ch"));
        assertEquals("case1", header.getJSONObject("ext").getString("abt"));
        assertEquals("B", header.getJSONObject("ext").getString("ab"));
        assertEquals("39.9", header.getString("lt"));
        assertEquals("116.4", header.getString("lo"));

        QHStatAgent.setDefaultReportPolicy(context, 1);
        QHConfig.setDebugMode(context, true);
        QHStatAgent.onError(context, "posted at once");
        StatsAwait.until("the error posted at once", () -> StatsHost.records(server, "exception").size() == 1);
        QHConfig.setDebugMode(context, false);
    }
}
