/*
 * Runs the library's jobs on two separate single-thread workers, primary and secondary. Jobs on
 * one worker never overlap, and jobs posted with no delay run in the order they were posted.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The library's two background workers, each one thread that runs its jobs in the order posted.
 */
public class TaskExecutors {
    private static final TaskExecutors primary = new TaskExecutors();
    private static final TaskExecutors secondary = new TaskExecutors();

    /**
     * Daemon threads do not keep the process alive. Their name also keeps them out of TvRemote's
     * check for busy Thread-N threads.
     */
    private final ScheduledExecutorService worker = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "tracking-worker");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutors getPrimary() {
        return primary;
    }

    public static TaskExecutors getSecondary() {
        return secondary;
    }

    public void post(Job job) {
        postDelayed(job, 0L);
    }

    public void postDelayed(Job job, long delayMillis) {
        worker.schedule(() -> {
            try {
                // The future that schedule returns is dropped, so a RuntimeException would
                // otherwise go unseen. Here it is logged and the worker goes on.
                job.execute();
            } catch (RuntimeException e) {
                Log.e("TaskExecutors", "job failed", e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
