package com.apptimize;

class DeferredDispatchTask implements Runnable {
    final ExperimentManager manager;

    DeferredDispatchTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        TaskRunner.runTagged(ExperimentManager.TAG, new DeferredAction(this));
    }
}
