package com.qihoo.qpush.report;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ManualModeStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServerInManualMode() throws Exception {
        server = StatsHost.start();
        QHConfig.setManualMode(null, true);
    }

    @Test
    public void manualModeSendsNothingUntilUploadIsCalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QHStatAgent.onEvent(context, "open_shop");
        StatsAwait.idle(1500);
        assertTrue(server.received.isEmpty());

        QHStatAgent.upload(context);
        StatsAwait.until("the manual upload", () -> StatsHost.event(server, "open_shop") != null);
        assertTrue(server.at("/pstat/daily.php").isEmpty());
    }
}
