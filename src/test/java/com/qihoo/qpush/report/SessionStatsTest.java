package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.tests.TestsDemo;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class SessionStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void theGamesSessionAndPagesAreStoredAndUploaded() throws Exception {
        QHConfig.setReportTimeInterval(RuntimeEnvironment.getApplication(), 1, 1, 1, 1);
        ActivityController<TestsDemo> game = Robolectric.buildActivity(TestsDemo.class).setup();
        StatsAwait.idle(300);
        game.pause();
        QHStatAgent.onPageStart(game.get(), "shop");
        QHStatAgent.onPageEnd(game.get(), "shop");
        StatsAwait.until("the session", () -> StatsHost.records(server, "activity").size() >= 2);

        List<JSONObject> sessions = StatsHost.records(server, "terminate");
        assertEquals(1, sessions.size());
        assertEquals("TestsDemo", sessions.get(0).getString("page").replaceAll(".*\\.", ""));
        assertTrue(sessions.get(0).getLong("du") >= 0);
        String pages = StatsHost.records(server, "activity").toString();
        assertTrue(pages, pages.contains("\"page\":\"shop\"") && pages.contains("TestsDemo"));
        boolean newSession = false;
        for (StatsServer.Received r : server.received) {
            newSession |= r.content != null && r.content.optInt("type") == 3;
        }
        assertTrue(newSession);
    }
}
