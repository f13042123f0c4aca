package com.qihoo.sdkplugging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // without the app start, whose plugin update keeps a config
public class PluginFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pluginFoldersAndTheKeptConfig() {
        String dir = PluginUtils.getPluginDir(context);
        assertTrue(dir.endsWith(File.separator) && new File(dir).isDirectory());
        assertTrue(new File(PluginUtils.getPluginDownloadDir(context)).isDirectory());
        assertEquals("", PluginUtils.getPluginDir(null));
        assertTrue(PluginUtils.isNetworkAvailable(context));

        assertNull(PluginUtils.loadData(context));
        PluginUtils.saveData(context, "{\"version\":3}");
        PluginUtils.saveData(context, "");
        assertEquals("{\"version\":3}", PluginUtils.loadData(context));
    }

    @Test
    public void signatureChecksGiveTwoForNoInputAndThreeWhenUnreadable() throws Exception {
        assertEquals(2, PluginSignatureUtils.checkSignature(context, ""));
        assertEquals(2, PluginSignatureUtils.checkSignature(null, "/x.apk"));
        File apk = new File(context.getCacheDir(), "plugin.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertEquals(3, PluginSignatureUtils.checkSignature(context, apk.getPath()));
    }
}
