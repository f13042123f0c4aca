package com.qihoo.gamecenter.sdk.suspend.util;

import com.qihoo.gamecenter.sdk.common.l.Logger;

public class SuspendLog {

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
