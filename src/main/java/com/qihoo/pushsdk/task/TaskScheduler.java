package com.qihoo.pushsdk.task;

import com.qihoo.pushsdk.message.PushMessage;

/**
 * Timeouts of requests on the push connection.
 */
public interface TaskScheduler {
    void schedule(ScheduledTask task);

    void cancelTask(String taskId);

    void scheduleMessage(PushMessage message);

    void cancelAll();
}
