/*
 * Process-wide singleton that lets one thread at a time own the SDK's serialized section, and lets
 * that owner re-enter it. serializeRun claims ownership, runs the task, and releases ownership
 * when the outermost call ends, draining deferred tasks first. postAndWait moves work onto the
 * main thread by queueing a PendingTask, posting drainTask to a Handler, and blocking until the
 * task is marked done. While the main thread waits for ownership it drains that queue itself, so
 * an owner blocked in postAndWait can still finish. The static methods simply forward to the
 * instance.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

public class TaskDispatcher {
    private static final String[] STRINGS = {decode(""), decode("")};
    static final String TAG = TaskDispatcher.class.getSimpleName();
    static TaskDispatcher instance = new TaskDispatcher();

    private Looper mainLooper = Looper.getMainLooper();

    private long mainThreadId = mainLooper.getThread().getId();
    private final Object lock = new Object();
    /**
     * Null means no thread owns the section. Comparing this Long with a long unboxes it, so the
     * comparison is by value.
     */
    private Long ownerThreadId = null;

    // Reentry count, only relevant if ownerThreadId is set
    private int reentryCount = 0;
    /**
     * Main-thread work queued by postAndWait, run in FIFO order by drainPending.
     */
    private final LinkedList<PendingTask> pendingTasks = new LinkedList<>();
    /**
     * Work that runs only when the outermost serializeRun on the owning thread finishes. Nothing
     * queued here runs until some serialized call completes.
     */
    private final List<Runnable> deferredTasks = new LinkedList<>();
    private Runnable drainTask = new DrainPendingTask(this);

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 53;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void postBackground(Runnable task) {
        DebugFlags.runGuarded(TAG, new BackgroundRunnable(task));
    }

    public static void executeSerialized(Runnable runnable) {
        instance.serializeRun(runnable);
    }

    public static void runOnMainThreadAndWait(Runnable runnable) {
        instance.postAndWait(runnable);
    }

    public static void defer(Runnable runnable) {
        instance.enqueueDeferred(runnable);
    }

    private TaskDispatcher() {
    }

    final void runInNewThread(final Runnable task) {
        int flag = Apptimize.flowFlag;
        // Wait until we are free to run another task
        long currentThreadId = Thread.currentThread().getId();
        synchronized (lock) {
            // The loop waits until the section is free or already belongs to this thread, then
            // claims it.
            while (ownerThreadId != null && ownerThreadId != currentThreadId) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    if (flag != 0) {
                        break;
                    }
                }
            }

            ownerThreadId = currentThreadId;

            if (reentryCount > 0) {
                Log2.warn(TAG, STRINGS[0]);
            }
        }

        Thread thread = new Thread(new DelayedRunTask(this, task));
        synchronized (lock) {
            // Ownership passes straight to the new thread before it starts, so no other thread can
            // claim the section in between. The new thread is left to release it.
            ownerThreadId = thread.getId();
        }

        thread.start();
    }

    final void serializeRun(Runnable task) {
        int flag = Apptimize.flowFlag;
        long currentThreadId = Thread.currentThread().getId();
        boolean executeLocally = false;
        while (task != null) {
            try {
                synchronized (lock) {
                    // Ownership is granted when the section is free or when this thread already
                    // holds it (re-entry). Each grant raises reentryCount by one.
                    if (ownerThreadId == null || ownerThreadId == currentThreadId) {
                        ownerThreadId = currentThreadId;
                        reentryCount += 1;
                        executeLocally = true;
                    }
                }

                // The main thread drains pending work before it runs or waits. Otherwise an owner
                // blocked in postAndWait and the main thread blocked here would wait on each other
                // forever.
                if (mainThreadId == currentThreadId) {
                    drainPending();
                }

                if (executeLocally) {
                    task.run();
                    task = null;
                } else {
                    // Wait for the next recess!
                    synchronized (lock) {
                        // The thread waits once, then loops to re-check. postAndWait's notifyAll
                        // also wakes a waiting main thread so it can drain newly queued pending
                        // work.
                        if (ownerThreadId != null && ownerThreadId != currentThreadId) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            } finally {
                // Runs even if the task throws. For nested calls, for example, the inner exit
                // takes the count from 2 to 1 and keeps ownership, and the outer exit takes it to
                // 0, which drains deferred tasks and then frees the section.
                if (executeLocally) {
                    boolean releaseLockWhenFinished = false;
                    try {
                        synchronized (lock) {
                            reentryCount -= 1;
                            if (reentryCount == 0) {
                                releaseLockWhenFinished = true;
                            }
                        }

                        if (releaseLockWhenFinished) {
                            // Deferred tasks run while this thread still owns the section, so no
                            // other serialized task can interleave with them.
                            drainDeferred();
                        }
                    } finally {
                        if (releaseLockWhenFinished) {
                            synchronized (lock) {
                                ownerThreadId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }
            if (flag != 0) {
                break;
            }
        }
    }

    final void drainPending() {
        PendingTask task;
        do {
            task = null;
            synchronized (lock) {
                if (!pendingTasks.isEmpty()) {
                    // Each task is removed under the lock but run outside it, so a running task
                    // can queue more work and the loop will pick it up.
                    task = pendingTasks.removeFirst();
                }
            }

            if (task != null) {
                try {
                    DebugFlags.runGuarded(TAG, task.runnable);
                } finally {
                    // done is set and the waiter notified in finally, so the thread blocked in
                    // postAndWait wakes even if the task throws.
                    synchronized (task) {
                        task.done = true;
                        task.notify();
                    }
                }
            }
        } while (task != null);
    }

    private void drainDeferred() {
        Runnable task;
        do {
            task = null;
            synchronized (lock) {
                if (!deferredTasks.isEmpty()) {
                    task = deferredTasks.get(0);
                    deferredTasks.remove(0);
                }
            }

            if (task != null) {
                // Each deferred task is run on the main thread, and this thread blocks until it
                // finishes before taking the next one.
                postAndWait(task);
            }
        } while (task != null);
    }

    private void postAndWait(Runnable task) {
        // On the main thread the task runs inline. Posting it and then waiting would block the
        // very thread that has to run it.
        if (!DeviceInfo.isMainThread()) {
            final PendingTask pending = new PendingTask(task);
            synchronized (lock) {
                pendingTasks.addLast(pending);
                // notifyAll wakes a main thread waiting in serializeRun so it drains this task
                // instead of sleeping.
                lock.notifyAll();
            }

            new Handler(mainLooper).post(drainTask);

            synchronized (pending) {
                try {
                    while (!pending.done) {
                        pending.wait();
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the method logs and returns without waiting, and the
                    // queued task may still run later on the main thread.
                    Log2.error(TAG, STRINGS[1], e);
                }
            }
        } else {
            task.run();
        }
    }

    private void enqueueDeferred(Runnable task) {
        synchronized (lock) {
            deferredTasks.add(task);
            lock.notifyAll();
        }
    }
}
