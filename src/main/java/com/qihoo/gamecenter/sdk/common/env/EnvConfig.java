package com.qihoo.gamecenter.sdk.common.env;

import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;

public class EnvConfig {

    public static boolean isTestEnv() {
        return DebugConfig.isTestServer();
    }
}
