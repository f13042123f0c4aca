package com.qihoo.sdkplugging.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.StatsAwait;
import com.qihoo.sdkplugging.biz.pluginconf.PluginConfig;
import com.qihoo.sdkplugging.util.PluginUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.PluginServer;
import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class PluginHostStatsTest {
    private static StatsServer stats;
    private static PluginServer plugins;

    @BeforeClass
    public static void startServers() throws Exception {
        stats = StatsHost.start();
        plugins = PluginServer.start().add(3, 2, "plugin three".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean reported(String key) {
        for (JSONObject event : StatsHost.records(stats, "event")) {
            JSONObject attrs = event.optJSONObject("attrs");
            if ("50034".equals(event.optString("id")) && attrs != null && key.equals(attrs.optString("reportKey"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theHostDownloadsNewPluginsAtStartAndReportsEachStepToStats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File plugin = new File(PluginUtils.getPluginDir(context), "360SDK_3_2.zip");
        StatsAwait.until("the plugin download", plugin::exists);
        QHStatAgent.upload(context);
        StatsAwait.until("the plugin events", () -> reported("360sdk_new_plugin_update_success"));
        assertEquals(true, reported("360sdk_new_plugin_download_start"));

        PluginConfig again = ApkPluggingManager.getInstance().update(context);
        assertFalse(again.plugins.get(0).needDownload);
        assertEquals(0, again.plugins.get(0).state);
        assertFalse(ApkPluggingManager.getInstance().isPluginCanWork());
    }
}
