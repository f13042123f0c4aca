/*
 * Level-filtered logging to Android logcat under one tag. The public methods map to priorities 1
 * (debug) through 4 (error) and share the static level threshold; a message is written only when
 * its priority is at least level, so raising level silences lower priorities and any level above 4
 * silences them all.
 */
package com.qihoo.antispam.security;

public class Logger {
    /**
     * volatile so a threshold change made on one thread is seen by logging calls on others.
     */
    public static volatile int level = 1;

    private static void logWithLevel(int logLevel, Throwable ex, String msg, Object... args) {
        // For example with level 3, debug and info calls return here without formatting.
        if (logLevel >= level) {
            // A null message skips formatting and logs an empty string, so callers can log just a
            // throwable; a non-null msg is a String.format pattern, so a literal percent sign in
            // it must be doubled.
            if (msg == null) {
                msg = "";
            } else {
                msg = String.format(msg, args);
            }

            switch (logLevel) {
                case 1:
                    if (ex == null)
                        android.util.Log.d("holmes", msg);
                    else
                        android.util.Log.d("holmes", msg, ex);
                    break;
                case 2:
                    if (ex == null)
                        android.util.Log.i("holmes", msg);
                    else
                        android.util.Log.i("holmes", msg, ex);
                    break;
                case 3:
                    if (ex == null)
                        android.util.Log.w("holmes", msg);
                    else
                        android.util.Log.w("holmes", msg, ex);
                    break;
                case 4:
                    if (ex == null)
                        android.util.Log.e("holmes", msg);
                    else
                        android.util.Log.e("holmes", msg, ex);
                    break;
            }
        }
    }

    public static void debug(Throwable ex, String msg, Object... args) {
        logWithLevel(1, ex, msg, args);
    }

    public static void info(Throwable ex, String msg, Object... args) {
        logWithLevel(2, ex, msg, args);
    }

    public static void warn(Throwable ex, String msg, Object... args) {
        logWithLevel(3, ex, msg, args);
    }

    public static void error(Throwable ex, String msg, Object... args) {
        logWithLevel(4, ex, msg, args);
    }

    /**
     * Logs only when level is exactly 1, always at error priority, and splits text into
     * 3072-character pieces; 7000 characters become pieces of 3072, 3072 and 856.
     */
    public static void logLong(Throwable ex, String txt) {
        if (txt == null || txt.length() == 0) {
            return;
        }

        if (1 == level) {
            if (txt.length() <= 3072) {
                android.util.Log.e("holmes", txt);
            } else {
                while (txt.length() > 3072) {
                    String sub = txt.substring(0, 3072);
                    txt = txt.substring(3072);
                    android.util.Log.e("holmes", sub);
                }
                android.util.Log.e("holmes", txt);
            }
        }
    }
}
