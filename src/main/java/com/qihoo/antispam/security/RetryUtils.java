/*
 * Runs a Callable at most once after an optional delay, logging progress and errors at error
 * priority.
 */
package com.qihoo.antispam.security;

import android.util.Log;

import java.util.concurrent.Callable;

public class RetryUtils {

    /**
     * Returns null without calling when okCheck is true. Otherwise it sleeps delay milliseconds
     * when delay is non-null and non-zero, calls once and returns the result, or null if the call
     * throws. An interrupted sleep is logged and the call still runs.
     */
    public static Object callWithRetry(Callable callable, Integer delay, boolean okCheck) {
        Object ret = null;
        if(!okCheck){
            if ((delay != null) && (delay.longValue() != 0L))
            {
                try
                {
                    Thread.sleep(delay.longValue());
                }
                catch (InterruptedException interruptedException)
                {
                    Log.e("holmes", "InterruptedException: " + interruptedException.getMessage());
                }
            }
            Log.e("holmes", "retry on: ");
            try
            {
                 ret = callable.call();
                // A null result makes toString throw; the catch below logs it and null is
                // returned.
                Log.e("holmes", "Callable call ret :" + ret.toString());
            }
            catch (Exception ex)
            {
                Log.e("holmes", "retry error: " + ex.getMessage());
            }
        }
        return ret;
    }
}
