/*
 * Marks the delayed task as running while holding its lock, then runs the task. Failures are
 * logged rather than thrown.
 */
package com.apptimize;

class DelayedTaskRunner implements Runnable {
    final DelayedTask owner;

    DelayedTaskRunner(DelayedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.running = true;
        }
        DebugFlags.runSafely(DelayedTask.class.getSimpleName(), owner.task);
    }
}
