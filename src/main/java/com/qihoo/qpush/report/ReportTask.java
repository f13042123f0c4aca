package com.qihoo.qpush.report;

/**
 * A task of the stats SDK. run() calls execute(), which calls runTask(); a task overrides one of
 * them. Tasks are followed by the watch monitor on wrapped executors unless made unwatched.
 */
public class ReportTask implements Runnable {
    public final boolean watched;

    public ReportTask() {
        this(true);
    }

    public ReportTask(boolean watched) {
        this.watched = watched;
    }

    @Override
    public void run() {
        execute();
    }

    public void execute() {
        runTask();
    }

    public void runTask() {
    }
}
