package cn.com.chinatelecom.account.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.TelecomReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportQueueTest {
    private Context context;
    private TelecomReportServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TelecomReportServer.start();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void reportAllSendsTheBatchAndKeepsAFailedOneForTheNext() throws Exception {
        ReportQueue.setLogLevel(context, "ALL");
        ReportQueue.reportAll(context, Arrays.asList("{\"rt\":0,\"n\":1}"));
        await(() -> server.records.size() == 1);

        server.refusing = true;
        ReportQueue.reportAll(context, Arrays.asList("{\"rt\":1,\"n\":2}"));
        await(() -> !ReportCache.load(context).isEmpty());

        server.refusing = false;
        ReportQueue.reportAll(context, Arrays.asList("{\"rt\":0,\"n\":3}"));
        await(() -> server.records.size() == 3);
        assertEquals(Arrays.asList("{\"rt\":0,\"n\":1}", "{\"rt\":1,\"n\":2}", "{\"rt\":0,\"n\":3}"), server.records);
        await(() -> ReportCache.load(context).isEmpty());
    }

    @Test
    public void errorLevelSendsOnlyFailuresAndOffSendsNothing() throws Exception {
        ReportQueue.setLogLevel(context, "OFF");
        ReportQueue.reportAll(context, Arrays.asList("{\"rt\":1,\"n\":1}"));
        ReportQueue.setLogLevel(context, "ERROR");
        ReportQueue.reportAll(context, Arrays.asList("{\"rt\":0,\"n\":2}", "{\"rt\":5,\"n\":3}"));
        await(() -> server.records.size() == 1);
        Thread.sleep(100);
        assertEquals(Arrays.asList("{\"rt\":5,\"n\":3}"), server.records);
    }
}
