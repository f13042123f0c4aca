package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo.antispam.holmes.config.AppConfigInfo;
import com.qihoo.antispam.holmes.core.CipherDataBuilder;
import com.qihoo.antispam.holmes.core.CloudConfigManager;
import com.qihoo.antispam.holmes.http.HttpRequest;
import com.qihoo.antispam.holmes.qos.OaidFetcher;
import com.qihoo.antispam.holmes.upload.EventDispatcher;
import com.qihoo.antispam.holmes.upload.ProfileUploader;
import com.qihoo.antispam.security.DeviceIdProvider;
import com.qihoo.antispam.security.FileUtils;
import com.qihoo.antispam.security.HardwareInfo;
import com.qihoo.antispam.security.Md5Utils;
import com.qihoo.qpush.report.StatsAwait;
import com.qihoo360.qos.OaidService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AntiSpamTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOnAndTimeTickReachListeners() throws Exception {
        final List<Integer> events = new CopyOnWriteArrayList<>();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener(new EventDispatcher.Listener() {
            @Override
            public void onEvent(int code) {
                events.add(code);
            }
        });
        dispatcher.register(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StatsAwait.until("two events", () -> events.size() == 2);
        StatsAwait.idle(50);
        assertEquals("[2, 3]", events.toString());
    }

    @Test
    public void deviceIdsByType() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceIdProvider.getDeviceIdByType(app, 5));
        assertEquals("", DeviceIdProvider.getDeviceIdByType(app, 7)); // no READ_PHONE_STATE
        assertEquals(Md5Utils.md5("a1b2c3"), DeviceIdProvider.getDeviceIdByType(app, 20));
        assertNull(DeviceIdProvider.getDeviceIdByType(app, 8)); // no ACCESS_WIFI_STATE

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("866123456789012");
        ShadowBuild.setSerial("SN42");
        assertEquals("SN42", DeviceIdProvider.getDeviceIdByType(app, 6));
        assertEquals("866123456789012", DeviceIdProvider.getDeviceIdByType(app, 7));
        assertEquals(Md5Utils.md5("866123456789012"), DeviceIdProvider.getDeviceIdByType(app, 20));
        assertEquals(Md5Utils.md5("866123456789012a1b2c3SN42"), DeviceIdProvider.getDeviceIdByType(app, 21));

        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals("", HardwareInfo.getImei(app) + HardwareInfo.getImeiBySlot(app, 0) + HardwareInfo.getMeid(app));
    }

    @Test
    public void requestGetSendsItsParamsToTheGivenUrl() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] uri = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, uri.length);
            exchange.getResponseBody().write(uri);
            exchange.close();
        });
        echo.start();
        try {
            String base = "http://127.0.0.1:" + echo.getAddress().getPort() + "/conf/";
            assertEquals("/conf?a=1", HttpRequest.doRequestGet(base, Collections.singletonMap("a", "1")));
            assertEquals("/conf?", HttpRequest.doRequestGet(base, null));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void aZipIsPublishedWholeOrTheCallFails() throws Exception {
        File zip = new File(app.getCacheDir(), "upgrade.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
        }
        File dest = new File(app.getFilesDir(), "upgrade");
        FileUtils.unzipAndPublish(app, zip, dest);
        assertEquals("a", FileUtils.readFileToString(new File(dest, "lib/a.txt")));
        try {
            FileUtils.unzipAndPublish(app, zip, new File("/dev/null/upgrade"));
            fail("published under a file");
        } catch (IOException expected) {
        }
    }

    @Test
    public void oaidComesFromTheOaidService() throws Exception {
        Intent intent = new Intent("com.qihoo360.qos.QosService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, OaidService.class), Robolectric.setupService(OaidService.class).onBind(intent));
        CompletableFuture<String> oaid = CompletableFuture.supplyAsync(() -> {
            try {
                return new OaidFetcher(app).fetchOaid(6, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        StatsAwait.until("the OAID", oaid::isDone);
        assertEquals(app.getSharedPreferences("msa_stand_in", 0).getString("oaid", null), oaid.get());
    }

    @Test
    public void shouldUploadRules() {
        SharedPreferences prefs = app.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        AppConfigInfo config = new AppConfigInfo();
        config.context = app;
        CloudConfigManager cloud = new CloudConfigManager(config);
        assertTrue(uploader(cloud, config).shouldUpload()); // never uploaded

        prefs.edit().putLong("lastUploadTime", System.currentTimeMillis()).apply();
        assertFalse(uploader(cloud, config).shouldUpload()); // within the interval
        config.forceUpload = true;
        assertTrue(uploader(cloud, config).shouldUpload());
        config.debugMode = true;
        assertFalse(uploader(cloud, config).shouldUpload()); // debug mode blocks even a forced one
        config.debugMode = config.forceUpload = false;

        prefs.edit().putInt("post_log_status", -1).apply();
        assertTrue(uploader(cloud, config).shouldUpload()); // the last post failed
        prefs.edit().putInt("post_log_status", 0).apply();

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(uploader(cloud, config).shouldUpload()); // a newly granted module
        assertEquals(Manifest.permission.READ_PHONE_STATE, prefs.getString("pms", null));
        assertFalse(uploader(cloud, config).shouldUpload()); // saved, so no longer new
    }

    private static ProfileUploader uploader(CloudConfigManager cloud, AppConfigInfo config) {
        return new ProfileUploader(cloud, config, new CipherDataBuilder());
    }
}
