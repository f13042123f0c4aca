package com.qihoo.gamecenter.sdk.common.l;

import android.util.Log;

/**
 * The SDK's tagged logger: each call joins its message parts into one line.
 */
public class Logger {

    private static String join(Object... msgs) {
        StringBuilder line = new StringBuilder();
        for (Object msg : msgs) {
            line.append(msg);
        }
        return line.toString();
    }

    public static void log(String tag, Object... msgs) {
        Log.i(tag, join(msgs));
    }

    public static void info(String tag, Object... msgs) {
        Log.i(tag, join(msgs));
    }

    public static void debug(String tag, Object... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void warn(String tag, Object... msgs) {
        Log.w(tag, join(msgs));
    }

    public static void error(String tag, Object... msgs) {
        Log.e(tag, join(msgs));
    }

    public static void e(String tag, Object... msgs) {
        Log.e(tag, join(msgs));
    }
}
