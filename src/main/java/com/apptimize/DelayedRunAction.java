/*
 * When run, passes the task's runnable to serializeRun on the task's owner.
 */
package com.apptimize;

class DelayedRunAction implements Runnable {
    final DelayedRunTask owner;

    DelayedRunAction(DelayedRunTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.serializeRun(owner.runnable);
    }
}
