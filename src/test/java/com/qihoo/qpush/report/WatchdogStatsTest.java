package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.sdk.report.watcher.WatcherHandlerManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class WatchdogStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void aTaskRunningPastItsLimitIsReportedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatsAwait.until("the start-up report", () -> !server.at("/update/update.php").isEmpty());
        ExecutorService executor = WatcherHandlerManager.wrapExecutor(Executors.newSingleThreadExecutor());
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        executor.execute(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        running.await();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        StatsAwait.idle(800);
        assertTrue(server.at("/msdk/watch.php").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        StatsAwait.until("the watchdog report", () -> !server.at("/msdk/watch.php").isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        StatsAwait.idle(800);
        release.countDown();

        assertEquals(1, server.at("/msdk/watch.php").size());
        JSONObject report = server.at("/msdk/watch.php").get(0).content;
        assertTrue(report.getLong("tickTime") > 30000);
        assertEquals(30000, report.getLong("maxTime"));
        assertEquals("org.cocos2dx.tests", report.getString("packageName"));
    }
}
