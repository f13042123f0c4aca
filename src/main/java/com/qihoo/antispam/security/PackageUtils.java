/*
 * Reads the running app's package name and version, and any installed package's signing
 * signatures, through Android package APIs.
 */
package com.qihoo.antispam.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public class PackageUtils {
    public static String getPackageName(Context context)
    {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Taken from ApplicationInfo, with no PackageManager lookup.
        return appInfo.packageName;
    }

    /**
     * NameNotFoundException propagates to the caller rather than being caught.
     */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        info = manager.getPackageInfo(
                context.getPackageName(), 0);
        return info.versionName;
    }

    /**
     * Returns null for an empty or null name, an unknown package or a null PackageInfo; otherwise
     * returns the signatures requested with GET_SIGNATURES.
     */
    public static Signature[] getSignatures(Context mContext,String packageName) {
        Signature[] signatures = null;
        if(!TextUtils.isEmpty(packageName)){
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if(packageInfo == null)
                    return signatures;
            } catch (PackageManager.NameNotFoundException e) {
                return signatures;
            }
                signatures = packageInfo.signatures;

        }
        return signatures;
    }
}
