/*
 * Abstract broadcast receiver that turns a push broadcast into typed callbacks. onReceive reads
 * the message type and a PushMessageModel from the intent extras and drops the broadcast unless
 * the model is present. It then calls the matching callback and, for message and token events,
 * reports an event to QDasManager. Subclasses implement the abstract callbacks, while
 * onNotificationMessageArrived and onExtra default to doing nothing. QPushInnerService drives the
 * same callbacks directly on a receiver instance, off the broadcast thread.
 */
package com.qihoo.pushsdk.cx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.utils.NotificationUtil;
import com.qihoo.qdas.QDasManager;

import java.io.Serializable;
import java.util.HashMap;

public abstract class QPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String messageType = intent.getStringExtra("key_message_type");
        try {
            PushMessageModel model = null;
            // The instanceof check keeps a foreign Serializable under this key from causing a
            // ClassCastException; such a broadcast is dropped like one with no extra.
            Serializable extra = intent.getSerializableExtra("key_message");
            if (extra != null
                    && extra instanceof PushMessageModel) {
                model = (PushMessageModel) intent.getSerializableExtra("key_message");
            }
            if (model == null) {
                return;
            }

            if ("key_on_connected".equals(messageType)) {
                onConnected(context);
            } else if ("key_on_disconnected".equals(messageType)) {
                onDisconnected(context);
            } else if ("key_on_set_alias".equals(messageType)) {
                onSetAlias(context, model);
            } else if ("key_on_extra".equals(messageType)) {
                onExtra(context, intent, model);
            } else {
                String type = null;
                // Every event reported below carries messageId and sourceType; the click fallbacks
                // also add laterAction.
                HashMap map = new HashMap();
                map.put("messageId", model.messageId);
                map.put("sourceType", model.messageSource);
                if ("key_receive_through_message".equals(messageType)) {
                    onReceivePassThroughMessage(context, model);
                    type = "key_receive_through_message";
                } else if ("key_notification_arrived".equals(messageType)) {
                    onNotificationMessageArrived(context, model);
                    type = "key_notification_arrived";
                } else if ("key_notification_clicked".equals(messageType)) {
                    onNotificationMessageClicked(context, model);
                    type = "key_notification_clicked";
                } else if ("key_on_token".equals(messageType)) {
                    onToken(context, model);
                    type = "key_on_token";
                } else if (model.laterAction == 2) {
                    onNotificationMessageClicked(context, model);
                    NotificationUtil.openAppActivity(context.getApplicationContext(), model);
                    map.put("laterAction", 2);
                    type = "key_notification_clicked";
                } else if (model.laterAction == 3) {
                    onNotificationMessageClicked(context, model);
                    NotificationUtil.openSystemWeb(context.getApplicationContext(), model);
                    map.put("laterAction", 3);
                    type = "key_notification_clicked";
                } else if (model.laterAction == 4) {
                    onNotificationMessageClicked(context, model);
                    map.put("laterAction", 4);
                    type = "key_notification_clicked";
                } else if (model.laterAction == 1) {
                    onNotificationMessageClicked(context, model);
                    NotificationUtil.openApp(context.getApplicationContext(), model);
                    map.put("laterAction", 1);
                    type = "key_notification_clicked";
                }
                QDasManager.onRealtimeEvent(context, type, map);
            }
        } catch (Exception e) {
            // Exceptions from subclass callbacks are logged and reported, not rethrown from
            // onReceive.
            e.printStackTrace();
            QDasManager.onError(context, e, "error_qihoo");
        }
    }

    /**
     * Called for key_on_connected, but only when the intent also carries a PushMessageModel.
     */
    public abstract void onConnected(Context context);

    public abstract void onDisconnected(Context context);

    public abstract void onReceivePassThroughMessage(Context context, PushMessageModel message);

    /**
     * Optional hook, still called for key_notification_arrived; override it only if needed.
     */
    @Deprecated
    public void onNotificationMessageArrived(Context context, PushMessageModel message) {
    }

    public abstract void onNotificationMessageClicked(Context context, PushMessageModel message);

    public abstract void onToken(Context context, PushMessageModel message);

    public abstract void onSetAlias(Context context, PushMessageModel message);

    /**
     * Gets the whole intent, so subclasses can read extras beyond the model; only called for
     * key_on_extra.
     */
    public void onExtra(Context context, Intent intent, PushMessageModel message) {
    }
}
