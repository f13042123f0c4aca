package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.header.FileUtils;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.SurvivalPrefs;
import com.qihoo.sdk.report.header.UploadLock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reportServerAddressesMustBeHttpAndGetTheirPaths() {
        String before = SdkConfig.dataReportUrl;
        assertFalse(QHConfig.setReportServer(new ReportServerAddress("ftp://stats.test", "http://ak.test")));
        assertFalse(QHConfig.setReportServer(new ReportServerAddress("http://stats.test", "")));
        assertEquals(before, SdkConfig.dataReportUrl);
        assertTrue(QHConfig.setReportServer(new ReportServerAddress("http://stats.test", "https://ak.test")));
        assertEquals("http://stats.test/pstat/plog.php", SdkConfig.dataReportUrl);
        assertEquals("http://stats.test/update/update.php", SdkConfig.updateUrl);
    }

    @Test
    public void switchesSamplingAndSurvivalDates() {
        ControlFlag defaults = new ControlFlag(SdkConfig.limitItemsDefault);
        assertTrue(defaults.isEnabled(16));
        assertTrue(defaults.isEnabled(11));
        assertFalse(defaults.isEnabled(14));

        assertTrue(SdkConfig.isSampled(context, "plan"));
        SdkConfig.updateSampling(context, "plan", 0);
        assertFalse(SdkConfig.isSampled(context, "plan"));
        SdkConfig.updateSampling(context, "plan", 100);
        assertTrue(SdkConfig.isSampled(context, "plan"));

        String key = SurvivalPrefs.SurvivalKey.SurvivalSendDate.name();
        assertFalse(SurvivalPrefs.contains(context, key));
        SurvivalPrefs.markRecorded(context, key);
        assertTrue(SurvivalPrefs.hasRecord(context, key));
        String time = SurvivalPrefs.SurvivalKey.SurvivalSendTime.name();
        assertTrue(SurvivalPrefs.isIntervalElapsed(context, time, 60));
        SurvivalPrefs.recordTime(context, time);
        assertFalse(SurvivalPrefs.isIntervalElapsed(context, time, 60));
    }

    @Test
    public void headersDifferWhenKeyVersionOrUserChange() throws Exception {
        JSONObject a = new JSONObject().put("k", "key").put("vn", "1.0").put("u", "u1");
        JSONObject same = new JSONObject(a.toString());
        assertTrue(HeaderBuilder.isSameHeader(a, 0, same, 0));
        assertFalse(HeaderBuilder.isSameHeader(a, 0, new JSONObject(a.toString()).put("k", "other"), 0));
        assertFalse(HeaderBuilder.isSameHeader(a, 0, new JSONObject(a.toString()).put("u", "u2"), 0));
        assertFalse(HeaderBuilder.isSameHeader(a, 1, same, 3));
    }

    @Test
    public void cacheFilesAreReadWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 3000) {
            text.append("cached line ").append(text.length()).append('\n');
        }
        File file = new File(context.getCacheDir(), "cache.txt");
        Files.write(file.toPath(), text.toString().getBytes());
        assertEquals(text.toString(), FileUtils.readFile(file.getPath()));
    }

    @Test
    public void aLockThatFailsGivesBackItsPermit() throws Exception {
        QHConfig.setPerformanceLevel(0); // file locks on
        try {
            UploadLock.create("/dev/null/report.lock").lock();
            fail("no lock file, no lock");
        } catch (RuntimeException expected) {
        } finally {
            QHConfig.setPerformanceLevel(4);
        }
        Thread next = new Thread(() -> UploadLock.create("/dev/null/report.lock").tryLock());
        next.start();
        next.join(5000);
        assertFalse(next.isAlive());
    }
}
