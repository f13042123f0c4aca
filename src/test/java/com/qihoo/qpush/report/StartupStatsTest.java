package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StartupStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void theStartUpHeaderGoesOnceADayAndANetworkChangePostsWhatIsStored() throws Exception {
        StatsAwait.until("the start-up report", () -> !server.at("/update/update.php").isEmpty());
        JSONObject report = server.at("/update/update.php").get(0).content;
        assertEquals(1, report.getInt("type"));
        JSONObject header = report.getJSONObject("header");
        assertEquals("YOUR_APP_KEY", header.getString("k"));
        assertEquals("org.cocos2dx.tests", header.getString("pa"));
        assertTrue(header.has("n") && header.has("m2"));
        StatsAwait.until("the daily header", () -> !server.at("/pstat/daily.php").isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StatsAwait.idle(1500);
        assertEquals(1, server.at("/update/update.php").size());
        assertEquals(1, server.at("/pstat/daily.php").size());

        server.refusing = true;
        QHStatAgent.onError(RuntimeEnvironment.getApplication(), "while refused");
        StatsAwait.idle(1500);
        server.refusing = false;
        assertTrue(StatsHost.records(server, "exception").isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StatsAwait.until("the stored error", () -> !StatsHost.records(server, "exception").isEmpty());
    }
}
