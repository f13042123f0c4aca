/*
 * Permission checks for the running app: a runtime check against the current process, a
 * PackageManager check by package name with a cached manager, and a lookup in a static results
 * map.
 */
package com.qihoo.antispam.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

public class PermissionUtils {
    /**
     * Keys missing from this map count as allowed in isPermissionAllowed.
     */
    private static final Map<String, Boolean> permissionResults = new HashMap<>();
    /**
     * Cached from the first Context passed to hasPackagePermission and reused for later calls.
     */
    private static PackageManager packageManager;

    public static boolean hasSelfPermission(Context context, String permission){
        boolean permissionGranted = false;
        try {
            // Checks against the current process's pid and uid; any exception is logged and counts
            // as not granted.
            permissionGranted = context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            Logger.error(ex, "checkCallingOrSelfPermission");
        }
        return permissionGranted;
    }

    public static boolean isPermissionAllowed(String key) {
        Boolean res = permissionResults.get(key);
        if(res == null){
            return true;
        }
        return res;
    }

    public static boolean hasPackagePermission(Context context, String permission){
        boolean res = false;
        try{
            if(packageManager == null){
                packageManager = context.getPackageManager();
            }
            // Checks the permission by package name; any Throwable counts as not granted.
            res = packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }catch (Throwable ignore){
        }
        return res;
    }
}
