package com.qihoo.pushsdk.message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread on which pushed messages are handed to the app, started with the connection.
 */
public class MessageManager {
    private static final MessageManager instance = new MessageManager();
    private ExecutorService executor;

    public static MessageManager getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /** Runs work on the delivery thread (starting it if needed). */
    public synchronized void post(Runnable work) {
        start();
        executor.execute(work);
    }
}
