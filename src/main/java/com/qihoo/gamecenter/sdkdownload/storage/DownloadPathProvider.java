/*
 * Builds file paths for downloads in a fixed "360Download" folder under the app cache directory,
 * creating that folder on demand. getDownloadPath joins the base directory, the task's base name
 * and a suffix taken from the task's file name (".apk" when none is found), then checks the folder
 * for writability and free space against the task's required size. If that check fails it tries up
 * to ten numbered variants of the name. A single shared instance serves all callers and holds no
 * other state.
 */
package com.qihoo.gamecenter.sdkdownload.storage;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdkdownload.storage.model.DownloadTask;
import com.qihoo.gamecenter.sdkdownload.utils.AppContext;
import com.qihoo.gamecenter.sdkdownload.utils.DownloadLog;
import com.qihoo.gamecenter.sdkdownload.utils.FileSuffixUtils;
import com.qihoo.gamecenter.sdkdownload.utils.FileUtils;

import java.io.File;

public class DownloadPathProvider {
    static DownloadPathProvider instance = new DownloadPathProvider();

    public static DownloadPathProvider getInstance() {
        return instance;
    }

    /**
     * Example: baseName "game" and fileName "x.zip" give ".../360Download/game.zip"; if the folder
     * check fails, "game_0.zip" through "game_9.zip" are tried in order, and null is returned when
     * all ten exist and are not writable.
     */
    public String getDownloadPath(DownloadTask task, boolean forNewSize, boolean tmpFile) {
        String parent = getBaseDir();
        File file;
        String baseName = getFileBaseName(task);
        String fileSuffix = getFileSuffix(task);
        String filePath = parent + "/" + baseName + fileSuffix;
        file = new File(filePath);
        // The check runs on the parent folder with task.requiredSpace, so it covers free space as
        // well as permission.
        boolean enoughSpace = FileUtils.checkWritable(file.getParent(), task.requiredSpace);
        if (!enoughSpace) {
            // fall back to a numbered file name that is writable or not yet taken
            for (int i = 0; i < 10; i++) {
                String candidatePath = parent + "/" + baseName + "_" + i + fileSuffix;
                File candidate = new File(candidatePath);
                // A candidate is taken as soon as it is writable or does not exist yet; an
                // existing unwritable file is skipped.
                if (candidate.canWrite() || !candidate.exists()) {
                    return candidatePath;
                }
            }
            // Reached only after all ten candidates were rejected; the assertion flags it and
            // callers must handle the null.
            DownloadLog.assertTrue(false);
            return null;
        }
        return filePath;
    }

    private String getDirName(DownloadTask task) {
        return "360Download";
    }

    private String getCacheDirPath(DownloadTask task) {
        return AppContext.getContext().getCacheDir().getAbsolutePath();
    }

    private String getFileBaseName(DownloadTask task) {
        return task.baseName;
    }

    private String getFileSuffix(DownloadTask task) {
        String fileSuffix = FileSuffixUtils.getSuffix(task.fileName) ;
        return TextUtils.isEmpty(fileSuffix) ? ".apk" : fileSuffix;
    }

    /**
     * Called on every path request, so the folder is recreated if it was deleted since the last
     * call.
     */
    public String getBaseDir() {
        String cacheDirPath = getCacheDirPath(null);
        String dirName = getDirName(null);
        ensureDir(cacheDirPath, dirName);
        return cacheDirPath + "/" + dirName;
    }

    /**
     * Returns quietly on null arguments; permissions are set to 755 only when the folder is newly
     * created here.
     */
    public static void ensureDir(String parentPath, String dirName) {
        if (parentPath == null || dirName == null) {
            return;
        }
        String dirPath = parentPath + "/" + dirName;
        File tmpDir = new File(dirPath);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            FileUtils.chmodFile(tmpDir, "755");
        }
    }
}
