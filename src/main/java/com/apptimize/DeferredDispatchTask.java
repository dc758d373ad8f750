/*
 * Runnable that wraps itself in a DeferredAction and runs it through DebugFlags.runTagged under
 * the ExperimentManager tag.
 */
package com.apptimize;

class DeferredDispatchTask implements Runnable {
    final ExperimentManager manager;

    DeferredDispatchTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        DebugFlags.runTagged(ExperimentManager.TAG, new DeferredAction(this));
    }
}
