package com.qihoo.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.qihoo.manufacturer.UmengManager;
import com.qihoo.pushsdk.config.ServerConfigManager;
import com.qihoo.pushsdk.keepalive.DaemonService;
import com.qihoo.pushsdk.sphelper.SpProviderHelper;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SpProviderHelper.init(app);
    }

    @Test
    public void sharedPrefsGoThroughTheProviderAndARemovedValueIsGone() {
        SpProviderHelper.setString("s", "text");
        SpProviderHelper.setInt("i", 7);
        SpProviderHelper.setLong("l", 1L << 40);
        SpProviderHelper.setBoolean("b", true);
        assertEquals("text", SpProviderHelper.getString("s", "none"));
        assertEquals(7, SpProviderHelper.getInt("i", 0));
        assertEquals(1L << 40, SpProviderHelper.getLong("l", 0));
        assertTrue(SpProviderHelper.getBoolean("b", false));

        app.getContentResolver().delete(Uri.parse("content://" + app.getPackageName() + ".sdk.sp.helper/string/s"), null, null);
        assertEquals("none", SpProviderHelper.getString("s", "none"));
        assertFalse(SpProviderHelper.getBoolean("missing", false));
    }

    @Test
    public void theServerListFailsAsItsBlankAddressMakesItFail() throws Exception {
        final List<String> results = new ArrayList<>();
        ServerConfigManager.getInstance(app).loadConfig((record, server, result, error, force) ->
                results.add(result + " " + error + " " + server), false);
        for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[false 2 null]", results.toString());
    }

    private void startDaemon(String process) {
        Robolectric.buildService(DaemonService.class, new Intent().putExtra("process", process)).create().startCommand(0, 1);
    }

    private int aliveEvents(String key) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QHStat")) {
            count += item.msg.contains("onEvent:" + key + ",") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void keepAliveReportsTheThirdPartyProcessOnceAnHour() {
        startDaemon(app.getPackageName() + ":pushservice");
        assertEquals(1, aliveEvents("key_alive_getui"));
        assertTrue(SharePreferenceUtils.getInstance(app).getGetuiAliveEventTime() > 0);
        startDaemon(app.getPackageName() + ":pushservice");
        startDaemon("some.other:process");
        assertEquals(1, aliveEvents("key_alive_getui"));
        startDaemon(app.getPackageName() + ":channel");
        assertEquals(1, aliveEvents("key_alive_umeng"));
    }

    @Test
    public void umengRegistersWhenSwitchedOnAndDisablingUnregisters() {
        final List<String> tokens = new ArrayList<>();
        UmengManager.Callback callback = new UmengManager.Callback() {
            public void onSuccess(String deviceToken) {
                tokens.add(deviceToken);
            }

            public void onFailure(String errorCode, String errorDesc) {
                tokens.add("failed " + errorCode);
            }
        };
        UmengManager.register(app, callback);
        assertTrue(tokens.isEmpty());

        SpProviderHelper.setBoolean("umeng_open_status", true);
        UmengManager.register(app, callback);
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), tokens.get(0));
        assertTrue(PushAgent.getInstance(app).isEnabled());
        UmengManager.disable(app);
        assertNull(PushAgent.getInstance(app).getRegistrationId());
    }
}
