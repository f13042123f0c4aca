package com.qihoo.antispam.holmes.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One thread for uploads and one for broadcast events, shared by the process.
 */
public class ThreadPools {
    private static final ExecutorService upload = Executors.newSingleThreadExecutor();
    private static final ExecutorService event = Executors.newSingleThreadExecutor();

    public static ExecutorService uploadExecutor() {
        return upload;
    }

    public static ExecutorService eventExecutor() {
        return event;
    }
}
