package com.qihoo.pushsdk.utils;

public class DateUtils {

    /** Whole hours from one time (ms) to another. */
    public static long hoursBetween(long from, long to) {
        return (to - from) / 3600000L;
    }
}
