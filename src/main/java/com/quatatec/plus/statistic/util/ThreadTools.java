/*
 * Lazily creates one shared thread pool the first time check() runs, using double-checked locking
 * on the volatile field.
 */
package com.quatatec.plus.statistic.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public final class ThreadTools {
    public static volatile ExecutorService executor;

    public static void check() {
        if (executor == null) {
            synchronized (ThreadTools.class) {
                if (executor == null) {
                    // With a SynchronousQueue nothing waits in a queue: each task needs an idle or
                    // new thread, up to 10 threads. When all 10 are busy the default policy
                    // rejects the task, and threads beyond the 3 core ones end after 10 ms idle.
                    executor = new ThreadPoolExecutor(3, 10, 10L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), Util.threadFactory("XNPLusThreadTools Executor", false));
                }
            }
        }
    }
}
