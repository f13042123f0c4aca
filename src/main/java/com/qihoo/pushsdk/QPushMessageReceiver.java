/*
 * Receives push events from the QPushReceiver base class and routes them, with every overridden
 * handler gated on SDK_NEW_VERSION_CODE being at least 752. Connection, token and alias events are
 * echoed as an in-package broadcast through sendMessage. Pass-through messages and notification
 * clicks go to PushBizEnter or PushClickReceiver when ApkPluggingManager reports the plugin cannot
 * work; otherwise they are packed into a parameter list for sendCommandToHostHandler. onReceive
 * adds one route of its own: an intent whose action equals KEY_NOTIFICATION_CLICKED carries a
 * PushMessageModel under "key_message", which is passed to onExtra. onConnected binds the package
 * name as the alias.
 */
package com.qihoo.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.push.PushBizEnter;
import com.qihoo.gamecenter.push.notification.PushClickReceiver;
import com.qihoo.gamecenter.push.notification.entity.PushContentEntity;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.cx.PushClientAgent;
import com.qihoo.pushsdk.cx.QPushReceiver;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.ArrayList;

public class QPushMessageReceiver extends QPushReceiver {

    private static final String TAG = "QPushMessageReceiver";
    /**
     * Created lazily on the first pass-through message handled without the plugin, then reused by
     * this receiver instance.
     */
    private PushBizEnter mBizEnter = null;
    /**
     * Intent action that onReceive treats as a notification click; equals is called on this
     * constant, so a null action simply does not match.
     */
    public static String KEY_NOTIFICATION_CLICKED = "key_on_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class processes every intent first, before the version gate and the click check
        // below.
        super.onReceive(context, intent);
        if ((SDKVersion.SDK_NEW_VERSION_CODE >= 752) && (null != intent)) {
            String action = intent.getAction();
            Logger.log(TAG, "QPushMessageReceiver onReceive action:" + action);
            if (KEY_NOTIFICATION_CLICKED.equals(action)) {
                // A ClassCastException from an extra of another type, or any exception thrown
                // inside onExtra, is swallowed here.
                try {
                    PushMessageModel model = (PushMessageModel)intent.getSerializableExtra("key_message");
                    if (null != model) {
                        onExtra(context, intent, model);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onConnected(final Context context) {

        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            sendMessage(context, "onConnected");
            Logger.log(TAG, "QPushMessageReceiver onConnected");
            try {

            /* 初始化绑定信息 */
                String appPackageName = context.getPackageName();
                // The package name becomes the alias; only an empty name leads to clearing it
                // instead. Exceptions from either call are swallowed.
                if(!TextUtils.isEmpty(appPackageName)) {
                    PushClientAgent.getInstance().setAlias(context,appPackageName);
                }else {
                    PushClientAgent.getInstance().unsetAlias(context);
                }

            } catch (Exception e) {

            }

        }
    }

    @Override
    public void onDisconnected(final Context context) {
        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            sendMessage(context, "onDisconnected");
            Logger.log(TAG, "QPushMessageReceiver onDisconnected");
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, PushMessageModel mesg) {

        if ((SDKVersion.SDK_NEW_VERSION_CODE >= 752) && (null != mesg)) {
            // Debug text that is both logged and broadcast; the fields are read again below for
            // dispatch.
            String message = "接收到透传消息，开发者可自定义格式\nmessageId:"
                    + mesg.messageId + "\n" + "content:" + mesg.content + "\n"
                    + "source:" + mesg.messageSource;

            Logger.log(TAG, message);
            sendMessage(context, message);


            String msgId = mesg.messageId;
            String content = mesg.content;
            String source = mesg.messageSource;
            // Empty content skips dispatch entirely, although the message has already been logged
            // and broadcast above.
            if (!TextUtils.isEmpty(content)) {
                Logger.log("receiveMsg:", context.getPackageName() + ":" + msgId);

                if (!ApkPluggingManager.getInstance().isPluginCanWork()) {
                    Logger.log(TAG, "接收到消息，发送给母体处理：" + msgId);

                    if (null == mBizEnter) {
                        mBizEnter = new PushBizEnter();
                    }
                    // Uses the context held by PushSdkWorker rather than the one passed to this
                    // callback.
                    mBizEnter.handlePush(PushSdkWorker.getContext(), msgId, content, true);
                } else {
                    Logger.log(TAG, "接收到消息，发送给插件处理：" + msgId);
                    // The list is positional: msgId first, then content.
                    ArrayList<Object> params = new ArrayList<Object>();
                    params.add(msgId);
                    params.add(content);
                    ApkPluggingManager.getInstance().sendCommandToHostHandler(1,
                            31, 50007, params);
                }
            }
        }

    }

    @Override
    public void onNotificationMessageClicked(Context context, PushMessageModel mesg) {
        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            // Only logs. Clicks that arrive through onReceive's KEY_NOTIFICATION_CLICKED route are
            // dispatched by onExtra instead.
            String message = mesg.messageId + "\ntitle:" + mesg.title
                    + "\ndescription:" + mesg.description + "\nsource:" + mesg.messageSource +
                    "\njumpData:" + mesg.jumpData;
            Logger.log(TAG, message);
        }
    }

    @Override
    @Deprecated
    public void onNotificationMessageArrived(Context context, PushMessageModel mesg) {
        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            String message = "接收到通知栏消息\nmessageId:" + mesg.messageId + "\ntitle:" + mesg.title
                    + "\ndescription:" + mesg.description + "\nsource:" + mesg.messageSource +
                    "\njumpData:" + mesg.jumpData;
            Logger.log(TAG, message);
        }
    }

    @Override
    public void onToken(Context context, PushMessageModel mesg) {
        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            String message = mesg.messageSource;
            // The message starts with the message source. When a token is present it is appended
            // with a trailing newline; otherwise only the source is logged and broadcast.
            if (!TextUtils.isEmpty(mesg.token)) {
                message = message + "" + mesg.token + "\n";
            }
            Logger.log(TAG, message);
            sendMessage(context, message);
        }

    }

    @Override
    public void onSetAlias(Context context, PushMessageModel mesg) {
        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            String message = mesg.messageSource;
            // Example: source "mi", alias "abc", aliasSuccess true gives "mi  set-alias :abc
            // Success"; an empty alias gives "mi  unset-alias " followed by the success or failure
            // word.
            if (TextUtils.isEmpty(mesg.alias)) {
                message = message + "  unset-alias ";
            } else {
                message = message + "  set-alias :" + mesg.alias;
            }
            if (mesg.aliasSuccess) {
                message = message + "  Success";
            } else {
                message = message + "  Fail";
            }
            Logger.log(TAG, message);
            sendMessage(context, message);
        }
    }

    /**
     * Broadcasts on the action "<package>.action.updateUI" with the text under "msg". setPackage
     * limits delivery to receivers inside this app.
     */
    private void sendMessage(Context context, String message) {

        Logger.log("test_new_receive", "send_message:" + message);
        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + ".action.updateUI");  //发送广播
        intent.setPackage(context.getPackageName());
        intent.putExtra("msg", message);
        context.sendBroadcast(intent);
    }

    @Override
    public void onExtra(Context context, Intent message, PushMessageModel mesg) {

        if (SDKVersion.SDK_NEW_VERSION_CODE >= 752) {
            Logger.log(TAG, "onExtra mesg.");
            Intent intent = null;
            // Both messageId and content must be non-empty; otherwise intent stays null and the
            // call ends with only a log line.
            if (null != mesg && !TextUtils.isEmpty(mesg.messageId) && !TextUtils.isEmpty(mesg.content)) {
                Logger.log(TAG, "" + mesg.messageId + ", content:" + mesg.content);
                PushContentEntity pce = PushContentEntity.fromMessage(mesg.messageId, mesg.content);
                // If the content cannot be turned into a PushContentEntity, the method returns
                // silently without the null-intent log below.
                if (null == pce) {
                    return;
                }
                intent = new Intent();
                intent.putExtra("pushid", pce.getPushId());
                intent.putExtra("", pce.getPayload());
                // Records the app's own package name so the click handler knows which app the
                // notification belongs to.
                intent.putExtra("push.notification.pkg.pname", context.getPackageName());
            }

            if (null == intent) {
                Logger.log(TAG, "intent  cannot  be  null.");
            } else {
                if (!ApkPluggingManager.getInstance().isPluginCanWork()) {
                    Logger.log(TAG, "点击了通知栏，发送给母体进行处理");
                    // Handled directly in this process with a fresh PushClickReceiver.
                    new PushClickReceiver().handleClick(context, intent, true);
                } else {
                    Logger.log(TAG, "点击了通知栏，发送给插件进行处理");
                    // The list is positional: context first, then the built intent.
                    ArrayList<Object> params = new ArrayList<Object>();
                    params.add(context);
                    params.add(intent);
                    ApkPluggingManager.getInstance().sendCommandToHostHandler(1,
                            31, 50008, params);
                }
            }
        }

    }
}
