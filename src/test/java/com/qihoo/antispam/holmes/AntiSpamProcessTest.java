package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.qihoo.antispam.holmes.collector.DeviceInfo;
import com.qihoo.antispam.holmes.collector.DeviceInfoCollector;
import com.qihoo.antispam.holmes.config.AppConfigInfo;
import com.qihoo.antispam.holmes.core.CipherDataBuilder;
import com.qihoo.antispam.holmes.core.CloudConfigManager;
import com.qihoo.antispam.holmes.core.ThreadPools;
import com.qihoo.antispam.holmes.upload.ProfileUploader;
import com.qihoo.antispam.security.CipherUtils;
import com.qihoo.antispam.security.Md5Utils;
import com.qihoo.qpush.report.StatsAwait;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.Future;

import standin.AntispamServer;

/** The anti-spam part as the app starts it, against the anti-spam server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AntiSpamProcessTest {
    /** Long enough for the uploader's 10-second wait before it retries. */
    private static final long RETRY_WAIT = 40000;
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";
    private static AntispamServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AntispamServer.start();
        server.config = new JSONObject().put("config_time", "20261212").put("cloud_config_version", "7")
                .put("aes_key", KEY).put("upload_interval", 3600000)
                .put("class_field", new JSONArray()
                        .put(entry("class", "TelephonyManager", "nq2:0"))
                        .put(entry("class", "BatteryManager", "nq13:1", "nq16:1"))
                        .put(entry("class", "Build", "nq17:1", "nq18:0"))
                        .put(entry("class", "DisplayMetrics", "nq7:1"))
                        .put(entry("class", "PackageManager", "nq15:1"))
                        .put(entry("class", "Settings.System.getString", "nq10:0")))
                .put("filescpu", new JSONArray()
                        .put(entry("path", "/proc/cpuinfo", "nq32:0"))
                        .put(entry("path", "/sys/devices/system/cpu/", "nq33:1")))
                .put("commands", new JSONArray()
                        .put(entry("command", "settings list global", "nq37:0"))
                        .put(entry("command", "getprop", "nq40:1"))).toString();
    }

    private static JSONObject entry(String key, String value, String... fields) throws Exception {
        return new JSONObject().put(key, value).put("fields", new JSONArray(fields));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.plogStatus = 200;
        drainUploads(); // the upload that the app started
    }

    @Test
    public void appStartUploadsTheEncryptedProfile() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getLong("uploadTimes", 0));
        assertEquals(0, prefs.getInt("post_log_status", 9));
        assertEquals("7", CloudConfigManager.cloudConfigVersion);
        List<String> plogs = plogs("YOUR_APP_KEY");
        String body = plogs.get(plogs.size() - 1);
        assertTrue(body, body.startsWith("p=holmes&") && body.contains("&packag=" + app.getPackageName() + "&"));
        JSONObject options = decrypt(body);
        assertEquals(KEY, options.getString("aes_key"));
        JSONObject device = options.getJSONObject("d");
        assertEquals(app.getPackageName(), device.getString("$package"));
        JSONObject info = device.getJSONObject("new_info");
        assertEquals(Build.ID, info.getString("nq17"));
        assertFalse(info.has("nq18")); // switched off in the config
        assertEquals("20261212", info.getString("config_time"));
        String logs = ShadowLog.getLogsForTag("holmes").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        assertTrue(logs.contains("options=") && !logs.contains(KEY));
    }

    @Test
    public void deviceInfoHoldsWhatTheConfigSwitchesOn() throws Exception {
        AppConfigInfo config = config("device");
        assertTrue(new CloudConfigManager(config).waitForConfig());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("abcdef")};
        JSONObject info = DeviceInfo.collect(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 2).putExtra("technology", "Li-ion"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Md5Utils.md5("abcdef"), info.getString("nq15"));
        assertTrue(info.getBoolean("nq13"));
        assertEquals("Li-ion", info.getString("nq16"));
        assertTrue(info.has("nq40") && !info.has("nq18"));
        JSONObject device = DeviceInfoCollector.buildDeviceInfo(app, config);
        assertTrue(device.getLong("cc") > 0 && device.has("dd"));
        assertFalse(config.m1Obtained);

        String whole = CloudConfigManager.devicesInfo;
        CloudConfigManager.devicesInfo = new JSONObject(whole).put("class_field", new JSONArray()).toString();
        assertTrue(DeviceInfo.collect(app).has("nq40"));
        CloudConfigManager.devicesInfo = whole;
    }

    @Test
    public void m1RetryWaitsForReadPhoneState() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("866123456789012");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("866123456789012");
        AppConfigInfo ready = upload(retrying(config("m1-ready")));
        assertTrue(ready.m1Obtained);
        assertEquals(1, plogs("m1-ready").size());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        upload(retrying(config("m1-denied")));
        assertEquals(1, plogs("m1-denied").size());

        AppConfigInfo later = retrying(config("m1-granted"));
        new ProfileUploader(new CloudConfigManager(later), later, new CipherDataBuilder()).upload();
        StatsAwait.until("the first m1-granted upload", RETRY_WAIT, () -> plogs("m1-granted").size() == 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        drainUploads();
        assertEquals(2, plogs("m1-granted").size());
    }

    @Test
    public void uploadErrorsAreRecorded() throws Exception {
        server.plogStatus = 202;
        upload(config("status-202"));
        SharedPreferences prefs = app.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        assertEquals(-1, prefs.getInt("post_log_status", 0));
        AppConfigInfo next = config("next");
        next.forceUpload = false;
        assertTrue(new ProfileUploader(new CloudConfigManager(next), next, new CipherDataBuilder()).shouldUpload());

        server.plogStatus = 500;
        upload(config("status-500"));
        assertTrue(server.exceptions.get(server.exceptions.size() - 1).contains("status-500"));

        server.plogStatus = 200;
        upload(config("50%off"));
        assertEquals(1, plogs("50%off").size());
        assertEquals(0, prefs.getInt("post_log_status", 9));
    }

    @Test
    public void timeTickUploadsAgainOnlyAfterTheIntervalOrOnceForANewPermission() throws Exception {
        int started = plogs("YOUR_APP_KEY").size();
        tick();
        assertEquals(started, plogs("YOUR_APP_KEY").size());
        app.getSharedPreferences("holmes", Context.MODE_PRIVATE).edit()
                .putLong("lastUploadTime", System.currentTimeMillis() - 3600001).commit();
        tick();
        assertEquals(started + 1, plogs("YOUR_APP_KEY").size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tick();
        assertEquals(started + 2, plogs("YOUR_APP_KEY").size());
        tick();
        assertEquals(started + 2, plogs("YOUR_APP_KEY").size());
    }

    /** A time-tick broadcast, then the event and upload work that it queued. */
    private void tick() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        ThreadPools.eventExecutor().submit(() -> { }).get();
        drainUploads();
    }

    private AppConfigInfo config(String appKey) {
        AppConfigInfo config = new AppConfigInfo();
        config.context = app;
        config.appKey = appKey;
        config.packageName = app.getPackageName();
        config.forceUpload = true;
        return config;
    }

    private static AppConfigInfo retrying(AppConfigInfo config) {
        config.m1RetryCount = 1;
        return config;
    }

    private AppConfigInfo upload(AppConfigInfo config) throws Exception {
        new ProfileUploader(new CloudConfigManager(config), config, new CipherDataBuilder()).upload();
        drainUploads();
        return config;
    }

    /** Waits until the uploads queued so far have run. */
    private static void drainUploads() throws InterruptedException {
        final Future<?> done = ThreadPools.uploadExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        StatsAwait.until("the uploads", RETRY_WAIT, done::isDone);
    }

    private static List<String> plogs(String appKey) {
        List<String> found = new ArrayList<>();
        for (String body : server.plogs) {
            if (body.contains("&appkey=" + appKey + "&")) {
                found.add(body);
            }
        }
        return found;
    }

    /** The profile that a plog body carries, decrypted with the config's key. */
    private static JSONObject decrypt(String body) throws Exception {
        String content = body.substring(body.indexOf("&content=") + "&content=".length());
        JSONObject payload = new JSONObject(new String(Base64.decode(content, Base64.NO_WRAP), "UTF-8"));
        return new JSONObject(CipherUtils.decrypt(payload.getString("data"), KEY));
    }
}
