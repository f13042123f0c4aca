package com.qihoo.sdk.report.watcher;

import com.qihoo.qpush.report.ReportTask;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executors whose tasks the watch monitor follows: a task is registered when queued, started
 * when it runs, and let go when it ends (a repeating task is reset between runs). A ReportTask
 * made with watched false is not followed.
 */
final class ExecutorWrapper extends AbstractExecutorService implements ScheduledExecutorService {
    private final ExecutorService delegate;
    private final WatchMonitor monitor;

    private ExecutorWrapper(ExecutorService delegate, WatchMonitor monitor) {
        this.delegate = delegate;
        this.monitor = monitor;
    }

    static ExecutorService wrap(ExecutorService delegate, WatchMonitor monitor) {
        return monitor == null ? delegate : new ExecutorWrapper(delegate, monitor);
    }

    static ScheduledExecutorService wrap(ScheduledExecutorService delegate, WatchMonitor monitor) {
        return monitor == null ? delegate : new ExecutorWrapper(delegate, monitor);
    }

    /** The task as run by the monitor; repeating tasks stay registered between runs. */
    private Runnable watched(final Runnable task, final boolean repeating) {
        if (task instanceof ReportTask && !((ReportTask) task).watched) {
            return task;
        }
        final Object key = new Object() {
            @Override
            public String toString() {
                return task.toString();
            }
        };
        monitor.register(key);
        return new Runnable() {
            @Override
            public void run() {
                monitor.start(key);
                try {
                    task.run();
                } finally {
                    if (repeating) {
                        monitor.reset(key);
                    } else {
                        monitor.unregister(key);
                    }
                }
            }
        };
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(watched(command, false));
    }

    private ScheduledExecutorService scheduler() {
        return (ScheduledExecutorService) delegate;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduler().schedule(watched(command, false), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(final Callable<V> callable, long delay, TimeUnit unit) {
        return scheduler().schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return scheduler().scheduleAtFixedRate(watched(command, true), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return scheduler().scheduleWithFixedDelay(watched(command, true), initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
