package com.qihoo.gamecenter.sdk.common.utils;

public class DebugUtils {

    public static boolean isDebugMode() {
        return DebugConfig.isDebug;
    }
}
