package com.qihoo.pushsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.manufacturer.PushMessageModel;

/**
 * What a clicked push opens.
 */
public class NotificationUtil {

    /** The app's launcher activity. */
    public static void openApp(Context context, PushMessageModel model) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The app's activity that jumpData names. */
    public static void openAppActivity(Context context, PushMessageModel model) {
        context.startActivity(new Intent().setClassName(context, model.jumpData).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The web page at jumpData, in the system's browser. */
    public static void openSystemWeb(Context context, PushMessageModel model) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.jumpData)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
