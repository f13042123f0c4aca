package com.qihoo.gamecenter.push.notification.download;

import android.app.NotificationManager;
import android.content.Context;

public class PushEnableChecker {

    /** Pushes are shown while the user allows the app's notifications. */
    public static boolean isPushEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }
}
