/*
 * Starts the system installer for a downloaded APK file. installApk checks that the file exists,
 * sets mode 755 on files inside the app's own directory, validates the archive through the package
 * manager, and builds an ACTION_VIEW intent whose data and MIME type come from FileProviderUtils.
 * startInstallerActivity then launches it, returning false if launching threw. A missing file also
 * yields false.
 */
package com.qihoo.gamecenter.sdkdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qihoo.gamecenter.sdk.common.l.Logger;

import java.io.File;

public class ApkUtils {
    static String TAG = "ApkUtils";

    /**
     * Activity contexts use startActivityForResult with the given request code so the caller can
     * receive a result; other contexts use startActivity. Any Throwable, such as no activity
     * matching the intent, is logged and turned into false.
     */
    private static boolean startInstallerActivity(Context context, Intent intent, int requestCode) {
        Logger.debug(TAG, "startInstallerActivity start");
        boolean success = true;
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            Logger.debug(TAG, "startInstallerActivity e:" + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * True only when the file exists and getPackageArchiveInfo can parse it; a null result or any
     * exception gives false.
     */
    public static boolean isValidApk(String apkFilePath) {
        boolean valid = false;
        try {
            if (FileUtils.fileExists(apkFilePath)) {
                valid = (AppContext.getContext().getPackageManager().getPackageArchiveInfo(apkFilePath,
                        PackageManager.GET_CONFIGURATIONS) != null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return valid;
    }

    public static boolean installApk(Context context, String newApkPath) {
        Logger.debug(TAG, "installNewApk " + newApkPath);

        boolean installSuccess = false;
        if (FileUtils.fileExists(newApkPath)) {
            File apkFile = new File(newApkPath);
            // Files inside the app's own directory get mode 755 so they are readable outside this
            // app; files elsewhere are left as they are.
            if (apkFile.getAbsolutePath().startsWith(PathUtils.getAppDir(context))) {
                FileUtils.chmodFile(apkFile, "755");
            }
            // A file that fails validation only triggers a debug assertion; the install is still
            // attempted.
            if (!isValidApk(newApkPath)) {
                DebugUtils.assertTrue(false, "ApkUtils install error" + newApkPath);
            }
            Intent installIntent = new Intent(Intent.ACTION_VIEW);

            // A non-Activity context has no task to launch into, so FLAG_ACTIVITY_NEW_TASK is
            // added; an Activity context only suppresses the animation.
            if (context instanceof Activity) {
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            } else {
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            installIntent.putExtra("fapk", true);


            // On API 24 and above this also grants read and write URI permission to the receiving
            // installer.
            FileProviderUtils.setIntentDataAndType(context, installIntent, "application/vnd.android.package-archive", apkFile, true);

            // Request code 0 is used for the Activity case.
            installSuccess = startInstallerActivity(context, installIntent, 0);
        }
        return installSuccess;
    }
}
