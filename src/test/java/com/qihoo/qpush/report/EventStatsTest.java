package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qihoo.sdk.report.header.SdkConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class EventStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void customEventsAreStoredThenUploadedUnlessFlagOrSamplingStopsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("item", "sword");
        QHStatAgent.onEvent(context, "buy", attrs, 2);
        QHStatAgent.upload(context);
        StatsAwait.until("the event", () -> StatsHost.event(server, "buy") != null);
        JSONObject buy = StatsHost.event(server, "buy");
        assertEquals("sword", buy.getJSONObject("attrs").getString("item"));
        assertEquals(2, buy.getInt("value"));

        long withoutEvents = SdkConfig.limitItemsDefault & ~(1L << 16);
        QHConfig.setDataGatherSwitch(context, withoutEvents);
        QHStatAgent.onEvent(context, "blocked");
        QHStatAgent.onEvent(context, "$internal");
        QHConfig.setDataGatherSwitch(context, withoutEvents | (1L << 16));
        SdkConfig.updateSampling(context, QHStatAgent.SamplingPlan.B.name(), 0);
        QHStatAgent.onEvent(context, "unsampled", "l", 1, QHStatAgent.DataUploadLevel.L5, QHStatAgent.SamplingPlan.B);
        QHStatAgent.onEvent(context, "after");
        QHStatAgent.upload(context);
        StatsAwait.until("the later events", () -> StatsHost.event(server, "after") != null);
        assertEquals("$internal", StatsHost.event(server, "$internal").getString("id"));
        assertNull(StatsHost.event(server, "blocked"));
        assertNull(StatsHost.event(server, "unsampled"));
    }
}
