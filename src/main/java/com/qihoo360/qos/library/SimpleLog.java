package com.qihoo360.qos.library;

import android.util.Log;

public class SimpleLog {

    public static void e(Throwable t, String msg) {
        Log.e("QosService", msg, t);
    }
}
