package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void errorsAreUploadedAndSdkErrorsStopAfterThree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QHConfig.setReportTimeInterval(context, 1, 1, 1, 1);
        QHStatAgent.onError(context, "boom");
        for (int i = 0; i < 5; i++) {
            QHStatAgent.onError(context, "internal " + i, "dcsdk");
        }
        QHStatAgent.onError(context, "last");
        StatsAwait.until("the errors", () -> StatsHost.records(server, "exception").size() >= 5);
        StatsAwait.idle(300);

        int sdkErrors = 0;
        for (JSONObject error : StatsHost.records(server, "exception")) {
            sdkErrors += "dcsdk".equals(error.optString("type")) ? 1 : 0;
        }
        assertEquals(3, sdkErrors);
        assertEquals("boom", StatsHost.records(server, "exception").get(0).getString("error"));
        assertEquals(5, StatsHost.records(server, "exception").size());
    }
}
