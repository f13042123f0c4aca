package com.qihoo.pushsdk.cx;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.utils.NotificationUtil;
import com.qihoo.qdas.QDasManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QPushInnerService extends IntentService {
    private static ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();

    public QPushInnerService() {
        super("QPushInnerService");
    }

    /** Hands a message to its receiver on this service's thread. */
    public static void enqueue(Context context, PushTask task) {
        pendingTasks.add(task);
        context.startService(new Intent(context, QPushInnerService.class));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            PushTask pushTask = (PushTask) pendingTasks.poll();
            if (pushTask != null) {
                try {
                    QPushReceiver receiver = pushTask.getReceiver();
                    Intent message = pushTask.getIntent();
                    if (receiver == null || message == null) {
                        return;
                    }

                    String messageType = message.getStringExtra("key_message_type");
                    try {
                        PushMessageModel serializable = null;
                        Serializable extra = message.getSerializableExtra("key_message");
                        if (extra != null
                                && extra instanceof PushMessageModel) {
                            serializable = (PushMessageModel) message.getSerializableExtra("key_message");
                        }
                        if (serializable == null) {
                            return;
                        }

                        if ("key_on_connected".equals(messageType)) {
                            receiver.onConnected(this);
                        } else if ("key_on_disconnected".equals(messageType)) {
                            receiver.onDisconnected(this);
                        } else if ("key_on_set_alias".equals(messageType)) {
                            receiver.onSetAlias(this, serializable);
                        } else if ("key_on_extra".equals(messageType)) {
                            receiver.onExtra(this, message, serializable);
                        } else {
                            String type = null;
                            HashMap map = new HashMap();
                            map.put("messageId", serializable.messageId);
                            map.put("sourceType", serializable.messageSource);
                            if ("key_receive_through_message".equals(messageType)) {
                                receiver.onReceivePassThroughMessage(this, serializable);
                                type = "key_receive_through_message";
                            } else if ("key_notification_arrived".equals(messageType)) {
                                receiver.onNotificationMessageArrived(this, serializable);
                                type = "key_notification_arrived";
                            } else if ("key_notification_clicked".equals(messageType)) {
                                receiver.onNotificationMessageClicked(this, serializable);
                                type = "key_notification_clicked";
                            } else if ("key_on_token".equals(messageType)) {
                                receiver.onToken(this, serializable);
                                type = "key_on_token";
                            } else if (serializable.laterAction == 2) {
                                receiver.onNotificationMessageClicked(this, serializable);
                                NotificationUtil.openAppActivity(getApplicationContext(), serializable);
                                map.put("laterAction", 2);
                                type = "key_notification_clicked";
                            } else if (serializable.laterAction == 3) {
                                receiver.onNotificationMessageClicked(this, serializable);
                                NotificationUtil.openSystemWeb(getApplicationContext(), serializable);
                                map.put("laterAction", 3);
                                type = "key_notification_clicked";
                            } else if (serializable.laterAction == 4) {
                                receiver.onNotificationMessageClicked(this, serializable);
                                map.put("laterAction", 4);
                                type = "key_notification_clicked";
                            } else if (serializable.laterAction == 1) {
                                receiver.onNotificationMessageClicked(this, serializable);
                                NotificationUtil.openApp(getApplicationContext(), serializable);
                                map.put("laterAction", 1);
                                type = "key_notification_clicked";
                            }
                            QDasManager.onRealtimeEvent(this, type, map);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        QDasManager.onError(this, e, "error_qihoo");
                    }

                } catch (Throwable th) {
                    QDasManager.onError(this, th, "error_qihoo");
                }
            }
        }
    }
}
