package com.qihoo.sdkplugging.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.gamecenter.sdk.common.utils.Md5Utils;
import com.qihoo.sdkplugging.biz.pluginconf.PluginConfig;
import com.qihoo.sdkplugging.host.ApkPluggingManager;
import com.qihoo.sdkplugging.host.pluggingitem.ApkPluggingNameItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.PluginServer;

/** A plain application: the app's own plugin host would fetch and download at start beside these calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginUpdaterTest {
    private static final byte[] ZIP = "plugin three, version two".getBytes(StandardCharsets.UTF_8);
    private Context context;
    private PluginServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = PluginServer.start().add(3, 2, ZIP);
        server.unusualModels.add("Model X");
    }

    private static ApkPluggingNameItem installed(int id, int version) {
        ApkPluggingNameItem item = new ApkPluggingNameItem();
        item.mPluginId = id;
        item.mPluginVersion = version;
        item.mApkPath = "/plugins/" + id + "_" + version;
        return item;
    }

    private boolean asked(String plugins) {
        for (Map<String, String> query : server.queries) {
            if (plugins.equals(query.get("plugin")) && "YOUR_APP_KEY".equals(query.get("appkey")) && "1".equals(query.get("appid"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theConfigIsAskedForTheNewestInstalledPluginsAndKept() throws Exception {
        PluginConfig config = PluginUpdater.fetchPluginConfig(context,
                new ArrayList<>(Arrays.asList(installed(3, 1), installed(3, 2), installed(5, 7))));
        assertTrue(asked("3|2,5|7"));
        assertEquals(3, config.plugins.get(0).pluginId);
        assertEquals(Md5Utils.fileMd5(writeTemp(ZIP)), config.plugins.get(0).md5);
        assertTrue(PluginUtils.loadData(context).contains("360SDK_3_2.zip"));
        assertEquals("Model X", PluginLibraryPrefUtils.getUnusualModels(context));

        PluginUpdater.fetchPluginConfig(context, null);
        assertTrue(asked("1|100"));
    }

    @Test
    public void aBrokenConfigOrNoNetworkGivesNoConfigAndAnInitError() {
        server.brokenConfig = true;
        assertNull(PluginUpdater.fetchPluginConfig(context, null));
        assertTrue(ApkPluggingManager.getInitErrorInfo().startsWith("解析网络数据错误"));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        assertNull(PluginUpdater.fetchPluginConfig(context, null));
        assertEquals("网络不通", ApkPluggingManager.getInitErrorInfo());
    }

    private PluginConfig.PluginItem offered() {
        PluginConfig.PluginItem item = PluginUpdater.fetchPluginConfig(context, null).plugins.get(0);
        item.needDownload = true;
        return item;
    }

    @Test
    public void aDownloadWithTheRightMd5IsPutInThePluginFolder() throws Exception {
        PluginConfig.PluginItem item = offered();
        assertTrue(PluginUpdater.downloadPlugin(context, item));
        assertEquals(2, item.state);
        assertArrayEquals(ZIP, Files.readAllBytes(new File(PluginUtils.getPluginDir(context), "360SDK_3_2.zip").toPath()));
    }

    @Test
    public void anMd5MismatchDiscardsTheDownload() throws Exception {
        PluginConfig.PluginItem item = offered();
        server.tampered = true;
        assertFalse(PluginUpdater.downloadPlugin(context, item));
        assertEquals(4, item.state);
        assertFalse(new File(PluginUtils.getPluginDir(context), "360SDK_3_2.zip").exists());
    }

    private File writeTemp(byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), "expected.zip");
        Files.write(file.toPath(), bytes);
        return file;
    }
}
