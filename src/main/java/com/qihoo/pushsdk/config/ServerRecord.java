package com.qihoo.pushsdk.config;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers listed for one network, when they were loaded, and the failed tries since.
 */
public class ServerRecord {
    public List servers = new ArrayList();
    private long updateTime;
    private int retryCount;

    public boolean isEmpty() {
        return servers == null || servers.isEmpty();
    }

    /** Older than the list's lifetime (ServerConfig). */
    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - updateTime > ServerConfig.getInstance().getListLifetimeMillis();
    }

    public void setUpdateTime(long time) {
        updateTime = time;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public void setServers(List list) {
        servers = list;
    }
}
