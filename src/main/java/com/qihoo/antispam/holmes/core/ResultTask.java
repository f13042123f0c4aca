package com.qihoo.antispam.holmes.core;

import com.qihoo.antispam.security.Logger;

/**
 * A task for the holmes executors; what runTask throws is logged, not passed on.
 */
public abstract class ResultTask implements Runnable {

    @Override
    public void run() {
        try {
            int result = runTask();
            Logger.debug(null, "%s result %d", getClass().getName(), result);
        } catch (Throwable t) {
            Logger.error(t, "%s", t.toString());
        }
    }

    protected abstract int runTask() throws Exception;
}
