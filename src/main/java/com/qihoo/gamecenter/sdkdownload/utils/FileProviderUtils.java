/*
 * Turns a File into a Uri that other apps can open and places it on an Intent. On API 24 and above
 * the Uri comes from a FileProvider with authority "<package>.FileProvider": first through
 * reflection on the support or AndroidX FileProvider class, then through the support FileProvider
 * compiled in here. Below 24 a plain file Uri is used. setIntentDataAndType is the entry point for
 * callers such as the APK installer and also adds the URI permission grants.
 */
package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.l.UiUtils;

import java.io.File;
import java.lang.reflect.Method;

public class FileProviderUtils {
    public static Uri getUriForFile(Context ctx, File fp) {
        Logger.debug("FileProvider7", "getUriForFile start file:" + fp);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = getUriForFile24(ctx, fp);
            Logger.debug("FileProvider7", "getUriForFile fileUri:" + fileUri);
        } else {
            fileUri = Uri.fromFile(fp);
            Logger.debug("FileProvider7", "getUriForFile fileUri:" + fileUri);
        }
        return fileUri;
    }

    /**
     * Any exception from either lookup is logged and yields null instead of propagating.
     */
    private static Uri getUriForFile24(Context ctx, File fp) {
        Logger.debug("FileProvider7", "getUriForFile24 start file:" + fp);
        Uri fileUri = null;
        try {

            // The reflective lookup runs first; the direct FileProvider call is used only when it
            // returns null.
            fileUri = getUriFromSupportProvider(ctx, fp);

            if (fileUri == null) {
                // The authority here uses ctx.getPackageName(), while the reflective path builds
                // it with UiUtils.getPackageName.
                fileUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".FileProvider", fp);
            }


        } catch (Exception e) {
            Logger.debug("FileProvider7", "getUriForFile24 e:" + e.toString());
        }
        return fileUri;
    }

    /**
     * Tries the support library class, then the AndroidX class; if neither loads, the exception is
     * caught and null is returned.
     */
    public static Uri getUriFromSupportProvider(final Context context, final File file) {
        Class<?> providerClass = null;
        ClassLoader classLoader = context.getClassLoader();
        try {
            providerClass = classLoader.loadClass("android.support.v4.content.FileProvider");
        } catch (Exception e) {

        }
        Uri uri = null;
        try {

            if (providerClass == null) {
                providerClass = classLoader.loadClass("androidx.core.content.FileProvider");
            }

            if (providerClass == null) {
                return null;
            }
            final Method method = providerClass.getMethod("getUriForFile", Context.class, String.class, File.class);
            // getUriForFile is public and static, so it is invoked below with a null receiver.
            method.setAccessible(true);

            String authority = UiUtils.getPackageName(context)+".FileProvider";
            // FileProvider throws IllegalArgumentException when the authority is not declared or
            // the file lies outside its configured paths; that is caught below and the result
            // stays null.
            uri = (Uri) method.invoke(null, context, authority, file);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns false only when an exception is thrown while filling the intent; writeAble adds a
     * write grant on top of the read grant.
     */
    public static boolean setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        boolean result = true;
        Logger.debug("FileProvider7", "setIntentDataAndType start");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(getUriForFile(context, file), type);
                // The read grant lets the receiving app open the content Uri, which it could not
                // do otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (writeAble) {
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                Logger.debug("FileProvider7", "setIntentDataAndType >=24");


            } else {
                // Below API 24 a file Uri is passed directly and no permission flags are added.
                intent.setDataAndType(Uri.fromFile(file), type);
                Logger.debug("FileProvider7", "setIntentDataAndType <24");
            }
        } catch (Exception e) {
            result = false;
            Logger.debug("FileProvider7", "setIntentDataAndType e:" + e.toString());
        }


        return result;
    }

}
