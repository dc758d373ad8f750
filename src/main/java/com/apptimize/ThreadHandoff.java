/*
 * Runnable that, when run, hands a HandoffTask wrapping itself to DebugFlags.runTagged under the
 * activity runner's log tag.
 */
package com.apptimize;

class ThreadHandoff implements Runnable {
    final ActivityTaskRunner owner;
    final Runnable runnable;

    ThreadHandoff(ActivityTaskRunner owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        DebugFlags.runTagged(ActivityTaskRunner.logTag, new HandoffTask(this));
    }
}
