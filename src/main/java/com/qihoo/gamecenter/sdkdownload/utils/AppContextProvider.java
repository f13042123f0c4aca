package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

/**
 * The running application, as the platform knows it.
 */
public class AppContextProvider {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
