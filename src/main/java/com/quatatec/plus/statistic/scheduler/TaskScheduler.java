package com.quatatec.plus.statistic.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器，统一管理定时任务和延迟任务，支持取消
 * 单例模式
 */
public class TaskScheduler {
    /**
     * Lazily created by getInstance() with double-checked locking; volatile so other threads see a
     * fully built instance.
     */
    public static volatile TaskScheduler instance;
    public ScheduledExecutorService executor;

    /**
     * Runs task every period seconds after initialDelay seconds; the returned future is the only
     * handle for cancelling it.
     */
    public synchronized ScheduledFuture scheduleRepeating(long initialDelay, long period, Runnable task) {
        // A pool that was shut down cannot take new tasks, so a fresh pool of 4 threads replaces
        // it; both methods are synchronized, so only one pool is ever built.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(4);
        }
        return executor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * Runs task once after delay seconds, on the same pool as the repeating tasks.
     */
    public synchronized ScheduledFuture scheduleDelayed(long delay, Runnable task) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(4);
        }
        return executor.schedule(task, delay, TimeUnit.SECONDS);
    }

    public static TaskScheduler getInstance() {
        if (instance == null) {
            synchronized (TaskScheduler.class) {
                if (instance == null) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }
}
