/*
 * A Runnable that flushes the manager held by its DeferredDispatchTask each time it runs.
 */
package com.apptimize;

class DeferredAction implements Runnable {
    final DeferredDispatchTask task;

    DeferredAction(DeferredDispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.flush();
    }
}
