/*
 * Three executors are created once, when the class loads, all from the same thread factory.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared threads: one serial background thread, a pool for blocking work and a timer thread.
 */
class ThreadPool {
    static final ExecutorService defaultPool = Executors.newSingleThreadExecutor(factory());
    /**
     * Starts a new thread for a task when none is idle and reuses idle ones, so blocking work does
     * not queue behind other work.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool(factory());
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(factory());

    static ThreadFactory factory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, ThreadPool.class.getSimpleName());
                // Daemon threads do not keep the process alive, and every thread gets this class's
                // simple name.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
