package com.qihoo.pushsdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;

import java.util.Random;

public class AndroidUtils {
    private static final Random random = new Random();

    /** The process that the app's service runs in, or null when the app has no such service. */
    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName), 0);
            return info.processName;
        } catch (Exception e) {
            return null;
        }
    }

    /** A random number from min to max, both included. */
    public static int randInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
