/*
 * Delivers push events to a QPushReceiver on a background worker thread instead of the caller's
 * thread. enqueue puts a task on a static queue and starts this service. Each resulting intent
 * makes onHandleIntent poll one task and dispatch it, so tasks are handled one at a time in the
 * order they were queued. Dispatch mirrors QPushReceiver.onReceive: the task's intent must carry a
 * PushMessageModel, and its message type selects the receiver callback. Event types other than
 * connection, alias and extra are also reported to QDasManager with the message id and source.
 */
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
    /**
     * Static so tasks outlive any one service instance, and a concurrent queue because enqueue may
     * run on any thread while the worker polls.
     */
    private static ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();

    public QPushInnerService() {
        super("QPushInnerService");
    }

    /** Hands a message to its receiver on this service's thread. */
    public static void enqueue(Context context, PushTask task) {
        pendingTasks.add(task);
        // One start per task, so each delivered intent leads onHandleIntent to take exactly one
        // task.
        context.startService(new Intent(context, QPushInnerService.class));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            // The delivered intent only triggers the work; the message itself comes from the
            // task's own intent.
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
                        PushMessageModel model = null;
                        Serializable extra = message.getSerializableExtra("key_message");
                        if (extra != null
                                && extra instanceof PushMessageModel) {
                            model = (PushMessageModel) message.getSerializableExtra("key_message");
                        }
                        // Without a model nothing is dispatched, not even onConnected or
                        // onDisconnected.
                        if (model == null) {
                            return;
                        }

                        if ("key_on_connected".equals(messageType)) {
                            receiver.onConnected(this);
                        } else if ("key_on_disconnected".equals(messageType)) {
                            receiver.onDisconnected(this);
                        } else if ("key_on_set_alias".equals(messageType)) {
                            receiver.onSetAlias(this, model);
                        } else if ("key_on_extra".equals(messageType)) {
                            receiver.onExtra(this, message, model);
                        } else {
                            // type stays null if no branch below matches, and the event is still
                            // reported with that null type.
                            String type = null;
                            HashMap map = new HashMap();
                            map.put("messageId", model.messageId);
                            map.put("sourceType", model.messageSource);
                            if ("key_receive_through_message".equals(messageType)) {
                                receiver.onReceivePassThroughMessage(this, model);
                                type = "key_receive_through_message";
                            } else if ("key_notification_arrived".equals(messageType)) {
                                receiver.onNotificationMessageArrived(this, model);
                                type = "key_notification_arrived";
                            } else if ("key_notification_clicked".equals(messageType)) {
                                receiver.onNotificationMessageClicked(this, model);
                                type = "key_notification_clicked";
                            } else if ("key_on_token".equals(messageType)) {
                                receiver.onToken(this, model);
                                type = "key_on_token";
                            } else if (model.laterAction == 2) {
                                receiver.onNotificationMessageClicked(this, model);
                                NotificationUtil.openAppActivity(getApplicationContext(), model);
                                map.put("laterAction", 2);
                                type = "key_notification_clicked";
                            } else if (model.laterAction == 3) {
                                receiver.onNotificationMessageClicked(this, model);
                                NotificationUtil.openSystemWeb(getApplicationContext(), model);
                                map.put("laterAction", 3);
                                type = "key_notification_clicked";
                            } else if (model.laterAction == 4) {
                                receiver.onNotificationMessageClicked(this, model);
                                // Value 4 only reports the click, with no follow-up call.
                                map.put("laterAction", 4);
                                type = "key_notification_clicked";
                            } else if (model.laterAction == 1) {
                                receiver.onNotificationMessageClicked(this, model);
                                NotificationUtil.openApp(getApplicationContext(), model);
                                map.put("laterAction", 1);
                                type = "key_notification_clicked";
                            }
                            QDasManager.onRealtimeEvent(this, type, map);
                        }
                    } catch (Exception e) {
                        // Exceptions from the callbacks are reported but not rethrown, so one
                        // failing task does not stop later ones.
                        e.printStackTrace();
                        QDasManager.onError(this, e, "error_qihoo");
                    }

                } catch (Throwable th) {
                    // Catches Throwable, so anything escaping, including errors thrown before the
                    // inner block, is reported instead of propagating out of onHandleIntent.
                    QDasManager.onError(this, th, "error_qihoo");
                }
            }
        }
    }
}
