package com.qihoo.pushsdk.task;

import com.qihoo.pushsdk.message.PushMessage;

/**
 * A request that waits for its reply: the listener hears onTimeout when none came by expiryTime.
 */
public class ScheduledTask {
    /** Milliseconds a reply may take. */
    public static final long REPLY_TIMEOUT = 10000;

    public String taskId;
    public long delay = REPLY_TIMEOUT;
    public long expiryTime;
    public boolean done;
    public Listener listener;

    public interface Listener {
        void onTimeout(String taskId, boolean timedOut);
    }

    /** The task of a request message, named by its "id" property. */
    public static ScheduledTask create(PushMessage message) {
        ScheduledTask task = new ScheduledTask();
        task.taskId = message.getProperty("id");
        return task;
    }
}
