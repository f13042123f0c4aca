/*
 * Handles a tap on a push notification. It reads the page URL, push id and package name that
 * PushNotificationManager wrote into the click broadcast. When a URL is present, it builds an
 * explicit intent for ContainerActivity and starts it. Without a URL nothing is launched, and only
 * the start and end of handling are logged.
 */
package com.qihoo.gamecenter.push.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.l.Logger;

public class PushClickReceiver {

    public void handleClick(Context context, Intent intent, final boolean isHelperPush) {
        if (context == null || intent == null) {
            return;
        }

        Logger.debug("DoPushNotificationReceiver", "------- 由" + (isHelperPush ? "母体" : "插件") + "处理本次通知栏点击动作 (开始) -------");

        // 1>.通知栏点击动作：启动拉起SDK的相关功能页并显示
        String webviewUrl = intent.getStringExtra("push.webview.url");
        // These three extra keys must match the ones written in
        // PushNotificationManager.createOpenIntent; if a key is renamed on one side only, the
        // value read here is null.
        String pushid = intent.getStringExtra("pushid");
        String showPushPname = intent.getStringExtra("push.notification.pkg.pname");
        Logger.debug("DoPushNotificationReceiver", "showPushPname:", showPushPname);
        Logger.debug("DoPushNotificationReceiver", "webviewUrl:", webviewUrl);
        Logger.debug("DoPushNotificationReceiver", "pushid:", pushid);

        // 打开WebView页面
        Intent openIntent = null;

        // webview类型，指定了链接时以ContainerActivity为入口
        if (!TextUtils.isEmpty(webviewUrl)) {
            openIntent = createContainerIntent(context, showPushPname);
            openIntent.putExtra("page_url", webviewUrl);
            openIntent.putExtra("id", pushid);
            openIntent.putExtra("fromPush", "1");
            openIntent.putExtra("plugin_extra_from", "webview_push");

            Logger.debug("DoPushNotificationReceiver", "create OPEN_WEBVIEW  intent finished.");
        }

        // 2>.尝试把要打开的界面拉起来
        if (openIntent != null) {
            // Both Exception and Throwable are caught, so a missing activity or a failed start is
            // logged and never escapes the click handler.
            try {
                context.startActivity(openIntent);
            } catch (Exception e) {
                Logger.error("DoPushNotificationReceiver", e);
            } catch (Throwable e) {
                Logger.error("DoPushNotificationReceiver", e);
            }
        }
        Logger.debug("DoPushNotificationReceiver", "------- 由" + (isHelperPush ? "母体" : "插件") + "处理本次通知栏点击动作 (结束) -------");
    }

    /**
     * 创建打开ContainerActivity使用的Intent
     */
    private Intent createContainerIntent(Context context, String showPushPname) {
        Intent intent = new Intent();
        // NEW_TASK is needed to start an activity from a non-activity context such as a receiver;
        // MULTIPLE_TASK lets the page open in a new task even when one for it already exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        intent.putExtra("function_code", 2049);
        intent.putExtra("is_in_sdk_call", true);

        // 有PushPname时打开该包中的ContainerActivity，否则打开本应用中的
        if (!TextUtils.isEmpty(showPushPname)) {
            // The package comes from the click intent, so the activity is opened in the app that
            // posted the notification rather than in whichever context handles the click.
            intent.setClassName(showPushPname, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        } else {
            intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        }

        // 当前窗口为横屏时为true，否则为false
        intent.putExtra("screen_orientation", Configuration.ORIENTATION_LANDSCAPE
                == context.getResources().getConfiguration().orientation);
        return intent;
    }
}
