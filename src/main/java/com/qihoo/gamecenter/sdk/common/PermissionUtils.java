package com.qihoo.gamecenter.sdk.common;

import android.app.Activity;
import android.os.Process;

public class PermissionUtils {

    /** 0 (PERMISSION_GRANTED) when the app holds permission, -1 otherwise. */
    public static int checkPermission(Activity activity, String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
