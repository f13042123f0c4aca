package com.qihoo.gamecenter.sdkdownload.utils;

import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;

public class DownloadLog {

    public static boolean isDebug() {
        return DebugConfig.isDebug;
    }

    public static void assertTrue(boolean condition) {
        DebugUtils.assertTrue(condition, "download");
    }
}
