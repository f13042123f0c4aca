package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

public class PathUtils {

    /** The app's own data folder. */
    public static String getAppDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
