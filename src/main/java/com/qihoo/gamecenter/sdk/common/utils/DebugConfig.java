package com.qihoo.gamecenter.sdk.common.utils;

import com.qihoo.gamecenter.sdk.common.l.SystemPropertyWrap;

/**
 * The SDK's debug switches, read from system properties: debug.gamecenter.sdk=1 turns on debug
 * mode (read once, at start), debug.gamecenter.testserver=1 selects the test servers.
 */
public class DebugConfig {
    public static boolean isDebug = "1".equals(SystemPropertyWrap.get("debug.gamecenter.sdk"));

    public static boolean isTestServer() {
        return "1".equals(SystemPropertyWrap.get("debug.gamecenter.testserver"));
    }
}
