package com.qihoo.sdk.report.watcher;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * A task that the watch monitor follows: where it was queued from, when it started running and
 * on which thread, and what that thread was doing at the last tick.
 */
public final class WatchTarget {
    final StackTraceElement[] callerStack;
    final long enqueueTime;
    final Object key;
    volatile long startTime = -1L;
    volatile long tickTime;
    volatile StackTraceElement[] tickStack;
    volatile Thread thread;
    private final Info info;

    /** What identifies the task in a report. */
    public static final class Info {
        public final String id;
        private final String task;

        Info(String id, String task) {
            this.id = id;
            this.task = task;
        }

        @Override
        public String toString() {
            try {
                return new JSONObject().put("id", id).put("task", task).toString();
            } catch (Exception e) {
                return id;
            }
        }
    }

    WatchTarget(StackTraceElement[] callerStack, Object key) {
        this.callerStack = callerStack;
        this.key = key;
        this.enqueueTime = SystemClock.elapsedRealtime();
        this.info = new Info(Integer.toHexString(System.identityHashCode(key)), String.valueOf(key));
    }

    public Info info() {
        return info;
    }

    void start() {
        thread = Thread.currentThread();
        startTime = SystemClock.elapsedRealtime();
        tickTime = 0L;
    }

    void reset() {
        startTime = -1L;
        tickTime = 0L;
    }

    void stop() {
        reset();
        thread = null;
    }

    @Override
    public String toString() {
        return info + " started " + startTime + " running " + tickTime + " ms";
    }
}
