package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

public class AppContext2 {
    private static Context context;

    /**
     * 设置当前应用上下文
     */
    public static void setContext(Context ctx) {
        synchronized (AppContext2.class) {
            context = ctx;
        }
    }

    /**
     * 获取当前应用上下文
     */
    public static Context getContext() {
        if (context != null) {
            return context;
        } else {
            synchronized (AppContext2.class) {
                if (context == null) {
                    Context ctx = AppContextProvider.getContext();
                    context = ctx;
                }
            }
            return context;
        }
    }
}
