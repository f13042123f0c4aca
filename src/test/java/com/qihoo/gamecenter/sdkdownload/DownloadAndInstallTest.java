package com.qihoo.gamecenter.sdkdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdkdownload.storage.DownloadPathProvider;
import com.qihoo.gamecenter.sdkdownload.storage.model.DownloadTask;
import com.qihoo.gamecenter.sdkdownload.utils.ApkUtils;
import com.qihoo.gamecenter.sdkdownload.utils.FileSuffixUtils;
import com.qihoo.gamecenter.sdkdownload.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndInstallTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static DownloadTask task(String fileName, String baseName, long space) {
        DownloadTask task = new DownloadTask();
        task.fileName = fileName;
        task.baseName = baseName;
        task.requiredSpace = space;
        return task;
    }

    @Test
    public void downloadPathsLieInTheCacheDownloadFolderWithANumberedNameWithoutSpace() {
        String base = context.getCacheDir().getAbsolutePath() + "/360Download";
        ShadowStatFs.registerStats(base, 100000, 50000, 50000);
        assertEquals(base + "/game.zip", DownloadPathProvider.getInstance().getDownloadPath(task("http/game-1.zip", "game", 1024), false, false));
        assertEquals(base + "/game.apk", DownloadPathProvider.getInstance().getDownloadPath(task("noSuffix", "game", 1024), false, false));
        assertEquals(base + "/game_0.apk", DownloadPathProvider.getInstance().getDownloadPath(task("game.apk", "game", Long.MAX_VALUE), false, false));

        assertEquals(".apk", FileSuffixUtils.getSuffix("a.b/c.apk"));
        assertEquals("", FileSuffixUtils.getSuffix("a.b/c"));
        assertTrue(FileUtils.hasEnoughSpace(new File(base, "x"), 1024));
        assertFalse(FileUtils.checkWritable(base + "/missing", 1));
    }

    @Test
    public void installStartsTheInstallerWithAContentUri() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File apk = new File(context.getCacheDir(), "360Download/game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertTrue(ApkUtils.installApk(activity, apk.getPath()));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://org.cocos2dx.tests.FileProvider/downloads/game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(ApkUtils.installApk(activity, apk.getPath() + ".missing"));
    }
}
