package com.qihoo.qpush.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo.sdk.report.header.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsProcessTest {

    @Test
    public void idsAreMadeOnceAndKeptInPrefsSettingsAndTheEncryptedSdcardFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("868000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");

        String imei = DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.IMEI);
        assertEquals(HashUtils.md5("868000000000001"), imei);
        assertEquals(imei, DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.IMEI));
        assertEquals(imei, app.getSharedPreferences("QH_DeviceSDK", 0).getString("IMEI", null));
        assertEquals(imei, Settings.System.getString(app.getContentResolver(), "360DC_DeviceId_IMEI"));
        File sdcard = new File(Environment.getExternalStorageDirectory(), "360/.deviceId");
        assertFalse(new String(Files.readAllBytes(sdcard.toPath())).contains(imei));
        assertEquals(imei, FileUtils.readJsonValue(".deviceId", "IMEI"));
        app.getSharedPreferences("QH_DeviceSDK", 0).edit().putLong("LastTime_IMEI", 0).commit();
        assertEquals(imei, DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.IMEI, true));
        assertEquals(imei, DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.IMEI));

        String m2 = DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.M2);
        assertEquals(32, m2.length());
        assertEquals(m2, DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.M2));
        assertTrue(DeviceIdentifier.getDeviceId(app, DeviceIdentifier.IdType.AndroidID).contains("a1b2"));
        DeviceIdStore store = new DeviceIdStore();
        assertFalse(store.isQueryDue(app, DeviceIdentifier.IdType.M2));
        assertTrue(store.isQueryDue(app, DeviceIdentifier.IdType.MAC));
    }
}
