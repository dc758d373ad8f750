/*
 * Wraps a Runnable so that it sits at most once on a ScheduledExecutorService. Callers can pull a
 * pending run earlier or push it later instead of queueing duplicates. All state changes happen
 * under lock, and cancel is permanent: every later scheduling call returns without effect.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedTask {
    final Object lock = new Object();
    private final ScheduledExecutorService executor;
    final Runnable task;
    private boolean cancelled;
    private ScheduledFuture<?> pending;
    boolean running;

    DelayedTask(ScheduledExecutorService scheduledExecutorService, Runnable runnable) {
        executor = scheduledExecutorService;
        task = runnable;
    }

    public void scheduleNow() {
        scheduleAtMost(0L);
    }

    public void scheduleAtMost(long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (pending != null) {
                // A pending run that fires no later than requested is kept, unless running is set.
                // For example, if 50 ms remain and at most 100 ms is asked, the run is kept. If
                // 300 ms remain, that run is cancelled and a new one is scheduled at 100 ms.
                if (pending.getDelay(TimeUnit.MILLISECONDS) <= delayMillis) {
                    if (!running) {
                        return;
                    }
                } else {
                    pending.cancel(false);
                }
            }
            scheduleTask(delayMillis);
        }
    }

    public void scheduleAtLeast(long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (pending != null) {
                // A run due sooner than asked is cancelled and replaced. For example, if 50 ms
                // remain and at least 200 ms is asked, the run is rescheduled at 200 ms. If the
                // pending delay is already long enough, it is kept unless running is set.
                if (pending.getDelay(TimeUnit.MILLISECONDS) < delayMillis) {
                    pending.cancel(false);
                    if (!DebugFlags.enabled) {
                        scheduleTask(delayMillis);
                        return;
                    }
                }
                if (!running) {
                    return;
                }
            }
            scheduleTask(delayMillis);
        }
    }

    public void cancel() {
        synchronized (lock) {
            // The flag is set before the future is cleared, so a concurrent schedule call that
            // waits on lock sees cancelled and returns.
            cancelled = true;
            if (pending != null) {
                pending.cancel(false);
                pending = null;
            }
        }
    }

    private void scheduleTask(long delayMillis) {
        // running is cleared for each newly scheduled run. The runner receives this object rather
        // than task, so it can use the shared lock and flags.
        running = false;
        pending = executor.schedule(new DelayedTaskRunner(this), delayMillis, TimeUnit.MILLISECONDS);
    }
}
