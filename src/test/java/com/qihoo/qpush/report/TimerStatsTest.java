package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.upload.AdvEventUploader;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class TimerStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    private static boolean timerStopped() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QHStat")) {
            if (item.msg.contains("stoped")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTimerSendsEveryStoredPackageThenStopsAndStartsAgainAfterAZeroInterval() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatsAwait.until("the start-up report", () -> !server.at("/update/update.php").isEmpty());
        QHConfig.setReportTimeInterval(context, 1, 1, 1, 1);
        QHStatAgent.onEvent(context, "first");
        QHStatAgent.onResume(context, "shop");
        QHStatAgent.onEvent(context, "second");
        StatsAwait.until("both packages", () -> StatsHost.event(server, "second") != null);
        assertNotNull(StatsHost.event(server, "first"));
        ShadowLog.clear();
        StatsAwait.until("the timer to stop", TimerStatsTest::timerStopped);

        QHConfig.setReportTimeInterval(context, 0, 0, 0, 0);
        QHStatAgent.onEvent(context, "held");
        StatsAwait.idle(1500);
        QHConfig.setReportTimeInterval(context, 1, 1, 1, 1);
        QHStatAgent.onEvent(context, "released");
        StatsAwait.until("the timer to run again", () -> StatsHost.event(server, "released") != null);
    }

    @Test
    public void adEventsAndTheNetworkCheckAfterAFailedSend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdvEventUploader.submitUpload(context, "install");
        StatsAwait.until("the ad event", () -> !server.at("/adv/event.php").isEmpty());
        Map<String, String> form = server.at("/adv/event.php").get(0).form;
        assertEquals("install", form.get("event_name"));
        assertEquals("YOUR_APP_KEY", form.get("appkey"));

        SdkConfig.setFeedback(context, 1L << 5);
        server.refusing = true;
        QHStatAgent.onPushEvent(context, "unsent", 2);
        StatsAwait.idle(1500);
        server.refusing = false;
        QHStatAgent.upload(context);
        StatsAwait.until("the network check", () -> StatsHost.event(server, "__DC_Network_Status__") != null);
        JSONObject attrs = StatsHost.event(server, "__DC_Network_Status__").getJSONObject("attrs");
        assertEquals("localhost", attrs.getString("host"));
        assertTrue(attrs.has("ip"));
    }
}
