/*
 * Stand-in for the telecom login SDK's report base: one background thread for report work.
 */
package cn.com.chinatelecom.account.api.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportBase {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected static void submit(Runnable task) {
        executor.submit(task);
    }
}
