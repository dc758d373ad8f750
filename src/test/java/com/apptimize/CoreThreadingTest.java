/*
 * Exercises TaskDispatcher's serialized execution, deferral, main-thread handoff and background
 * posting, ApptimizeConfig's per-thread re-entry guard, SessionStore's task queue and
 * DelayedTask's rescheduling. Threads, latches and atomic counters record what ran, on which
 * thread and in what order. Latch waits and joins are bounded, so a deadlock ends in a failed
 * assertion rather than a hung run.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreThreadingTest {

    // Two threads entering executeSerialized never run their tasks at the same time; a nested call runs inline.
    @Test
    public void executeSerializedRunsOneTaskAtATime() throws Exception {
        // Counts the tasks currently running; a value above one on entry means two tasks
        // overlapped.
        final AtomicInteger inside = new AtomicInteger();
        final AtomicInteger overlaps = new AtomicInteger();
        final List<String> nested = Collections.synchronizedList(new ArrayList<String>());
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (inside.incrementAndGet() > 1) overlaps.incrementAndGet();
                // The sleep keeps each task inside the lock long enough for the other threads to
                // contend for it.
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // A nested call from a thread already inside the lock; waiting for the lock here
                // would deadlock, so one name added per task, 20 in all, shows it ran inline.
                TaskDispatcher.executeSerialized(new Runnable() {
                    @Override
                    public void run() { nested.add(Thread.currentThread().getName()); }
                });
                inside.decrementAndGet();
            }
        };
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads times five calls each gives the 20 nested entries expected below.
        for (int i = 0; i < 4; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() { for (int j = 0; j < 5; j++) TaskDispatcher.executeSerialized(task); }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) t.join(10000);
        assertEquals(0, overlaps.get());
        assertEquals(20, nested.size());
    }

    // A task deferred while the lock is held runs once the outermost serialized task has finished, not before.
    @Test
    public void deferredTaskRunsAfterTheSerializedTaskReleases() {
        final List<String> order = new ArrayList<String>();
        TaskDispatcher.executeSerialized(new Runnable() {
            @Override
            public void run() {
                TaskDispatcher.executeSerialized(new Runnable() {
                    @Override
                    public void run() {
                        // Deferred from the innermost level, so it has to wait past both the inner
                        // and the outer task.
                        TaskDispatcher.defer(new Runnable() {
                            @Override
                            public void run() { order.add("deferred"); }
                        });
                        order.add("inner");
                    }
                });
                order.add("outer");
            }
        });
        assertEquals(java.util.Arrays.asList("inner", "outer", "deferred"), order);
    }

    // A background task posted while the main thread waits for the lock is run by the waiting main thread.
    @Test
    public void mainThreadWaitingForTheLockRunsPostedMainThreadWork() throws Exception {
        final CountDownLatch holding = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                TaskDispatcher.executeSerialized(new Runnable() {
                    @Override
                    public void run() {
                        // Released only once the background thread holds the lock.
                        holding.countDown();
                        // Gives the main thread time to reach executeSerialized and block there on
                        // the lock.
                        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                        // Blocks until the main thread runs the work; the main thread is itself
                        // waiting for the lock, so without the handoff the two threads would
                        // deadlock.
                        TaskDispatcher.runOnMainThreadAndWait(new Runnable() {
                            @Override
                            public void run() { order.add("main work"); }
                        });
                        order.add("background done");
                    }
                });
            }
        });
        background.start();
        assertTrue(holding.await(5, TimeUnit.SECONDS));
        TaskDispatcher.executeSerialized(new Runnable() {
            @Override
            public void run() { order.add("main task"); }
        });
        background.join(5000);
        // main task comes last because the main thread gets the lock only after the background
        // task ends.
        assertEquals(java.util.Arrays.asList("main work", "background done", "main task"), order);
    }

    // postBackground runs the task on a thread of its own that holds the lock, then lets it go.
    @Test
    public void postBackgroundRunsOnANewThreadAndReleasesTheLock() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] on = new Thread[1];
        TaskDispatcher.postBackground(new Runnable() {
            @Override
            public void run() { on[0] = Thread.currentThread(); ran.countDown(); }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The task ran on another thread, not on the caller's.
        assertTrue(on[0] != Thread.currentThread());
        final boolean[] after = new boolean[1];
        // Runs synchronously; it could not complete here if the background thread still held the
        // lock.
        TaskDispatcher.executeSerialized(new Runnable() {
            @Override
            public void run() { after[0] = true; }
        });
        assertTrue(after[0]);
    }

    // The re-entry guard starts false on every thread and refuses a second enter on the same thread.
    @Test
    public void configRefusesReentryAndRunsPendingTasksOnce() throws Exception {
        // Built with null arguments, which the guard does not need.
        final ApptimizeConfig config = new ApptimizeConfig(null, null, null);
        assertFalse(config.isRunning());
        config.enter();
        try {
            // A second enter on the same thread must throw IllegalStateException.
            config.enter();
            fail();
        } catch (IllegalStateException expected) {
        }
        final boolean[] otherThread = new boolean[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() { otherThread[0] = config.isRunning(); }
        });
        t.start();
        t.join();
        assertFalse(otherThread[0]);

        final AtomicInteger runs = new AtomicInteger();
        config.post(new Runnable() {
            @Override
            public void run() { runs.incrementAndGet(); }
        });
        config.exit();
        assertFalse(config.isRunning());
        // A second enter and exit pair must not run the posted task again, so the count stays at
        // one.
        config.enter();
        config.exit();
        assertEquals(1, runs.get());
    }

    // A failing task is logged and goes no further; the next task still runs.
    @Test
    public void taskExecutorSurvivesAFailingTask() throws Exception {
        SessionStore session = new SessionStore();
        final CountDownLatch ran = new CountDownLatch(1);
        // Both tasks go to the same STATE queue, so the second runs only if the executor survived
        // the first task's exception.
        session.post(ThreadType.STATE, new Runnable() {
            @Override
            public void run() { throw new IllegalStateException(); }
        });
        session.post(ThreadType.STATE, new Runnable() {
            @Override
            public void run() { ran.countDown(); }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    // scheduleAtMost brings a later run forward; scheduleAtLeast keeps a pending run that comes late enough.
    @Test
    public void delayedTaskReschedulesByTheRule() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        DelayedTask task = new SessionStore().schedule(new Runnable() {
            @Override
            public void run() { runs.incrementAndGet(); ran.countDown(); }
        });
        // A 60 s run is pending; scheduleAtLeast(10) leaves it alone, since it already comes later
        // than 10 ms.
        task.scheduleAtLeast(60000);
        task.scheduleAtLeast(10);
        // Pulls the run forward to about 10 ms, well inside the 5 s wait.
        task.scheduleAtMost(10);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        // One run only, so none of the three scheduling calls added a second run.
        assertEquals(1, runs.get());
        task.cancel();
        // After cancel, scheduleNow must not run the task within the next 100 ms.
        task.scheduleNow();
        Thread.sleep(100);
        assertEquals(1, runs.get());
    }
}
