/*
 * Holds a process-wide Context that can be set directly or is filled on first read, when unset,
 * from AppContextProvider under the class lock.
 */
package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

public class AppContext {
    private static Context context;

    /**
     * 设置当前应用上下文
     */
    public static void setContext(Context ctx) {
        synchronized (AppContext.class) {
            context = ctx;
        }
    }

    /**
     * 获取当前应用上下文
     */
    public static Context getContext() {
        // Double-checked: the provider is only consulted while the field is still null, and later
        // reads skip the lock.
        if (context != null) {
            return context;
        } else {
            synchronized (AppContext.class) {
                if (context == null) {
                    context = AppContextProvider.getContext();
                }
            }
            return context;
        }
    }
}
