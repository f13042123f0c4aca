package com.qihoo.gamecenter.sdk.login.plugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginSettingsTest {

    @Test
    public void theSessionAndTheKeptQid() {
        Context context = RuntimeEnvironment.getApplication();
        PluginSettings.setAccessToken("tok");
        assertTrue(PluginSettings.isLoggedIn());
        PluginSettings.saveQid(context, "1001");
        assertEquals("1001", PluginSettings.loadQid(context));

        PluginSettings.clearSession();
        assertNull(PluginSettings.getAccessToken());
        assertFalse(PluginSettings.isLoggedIn());
        assertEquals("1001", PluginSettings.loadQid(context));
    }

    @Test
    public void fontSizesAreScaledOnceForTheFirstDisplay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float expected = PluginUtils.scaleSize(activity, 24.0f);
        AppConfig.initFontSizes(activity);
        assertEquals(expected, AppConfig.fontSize24, 0.001f);

        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        Activity wider = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.initFontSizes(wider);
        assertEquals(expected, AppConfig.fontSize24, 0.001f);
    }

    @Test
    public void insdkVersionComesFromTheIntentElseTheSdk() {
        assertEquals("9.1", SdkVersions.getInsdkVersion(new Intent().putExtra("insdk_version", "9.1")));
        assertEquals("752", SdkVersions.getInsdkVersion(null));
    }
}
