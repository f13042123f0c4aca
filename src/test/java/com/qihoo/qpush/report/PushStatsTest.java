package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class PushStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    private static JSONObject push(String messageId) {
        for (JSONObject event : StatsHost.records(server, "event")) {
            JSONObject attrs = event.optJSONObject("attrs");
            if ("__DC_PUSH__".equals(event.optString("id")) && attrs != null && messageId.equals(attrs.optString("id"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void pushEventsGoAtOnceAndAreCachedWhenSendingFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatsAwait.until("the start-up report", () -> !server.at("/update/update.php").isEmpty());
        QHStatAgent.onPushEvent(context, "m1", 1);
        StatsAwait.until("the push event", () -> push("m1") != null);
        assertEquals("1", push("m1").getJSONObject("attrs").getString("type"));

        server.refusing = true;
        QHStatAgent.onPushEvent(context, "m2", 2, "no network");
        StatsAwait.idle(1000);
        assertNull(push("m2"));
        server.refusing = false;
        QHConfig.setReportTimeInterval(context, 1, 1, 1, 1);
        QHStatAgent.upload(context);
        StatsAwait.until("the cached push event", () -> push("m2") != null);
        assertEquals("no network", push("m2").getJSONObject("attrs").getString("label"));
        List<StatsServer.Received> immediate = server.at("/pstat/plog.php");
        assertEquals(1, immediate.get(0).content.getInt("type"));
    }
}
