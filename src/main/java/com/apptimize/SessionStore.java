/*
 * Gives a session a random id, delayed tasks on a shared scheduler, and one single-threaded
 * executor per ThreadType. Tasks posted under the same type share that type's one thread.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The running session: its id, its delayed tasks and the threads that posted work runs on.
 */
public class SessionStore {
    /**
     * Created once per store, so each new store means a new session id.
     */
    private final String currentId = UUID.randomUUID().toString();
    private final ScheduledExecutorService scheduler;
    private final Map<ThreadType, ExecutorService> threads = new EnumMap<ThreadType, ExecutorService>(ThreadType.class);

    public SessionStore() {
        this(ThreadPool.scheduler);
    }

    public SessionStore(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
        for (ThreadType type : ThreadType.values()) {
            // Every ThreadType gets its executor up front, so post never finds a missing entry.
            threads.put(type, Executors.newSingleThreadExecutor(ThreadPool.factory()));
        }
    }

    public String getCurrentId() {
        return currentId;
    }

    public DelayedTask schedule(Runnable task) {
        return new DelayedTask(scheduler, task);
    }

    public void post(ThreadType type, Runnable task) {
        new TaskExecutor(threads.get(type)).execute(task);
    }

    // Stops the threads that posted work runs on; delayed tasks keep their shared timer.
    public void shutdown() {
        for (ExecutorService thread : threads.values()) {
            thread.shutdown();
        }
    }
}
