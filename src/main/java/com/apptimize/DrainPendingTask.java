/*
 * A Runnable that calls drainPending on its TaskDispatcher each time it runs.
 */
package com.apptimize;

class DrainPendingTask implements Runnable {
    final TaskDispatcher owner;

    DrainPendingTask(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.drainPending();
    }
}
