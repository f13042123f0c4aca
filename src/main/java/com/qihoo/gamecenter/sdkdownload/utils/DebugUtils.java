package com.qihoo.gamecenter.sdkdownload.utils;

import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;

public class DebugUtils {

    /** A condition that must hold: logged when it does not, and thrown in debug mode. */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            Logger.error("sdkdownload", "assertion failed: ", message);
            if (DebugConfig.isDebug) {
                throw new IllegalStateException(message);
            }
        }
    }
}
