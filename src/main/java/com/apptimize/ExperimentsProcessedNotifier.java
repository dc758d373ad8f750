/*
 * Runnable that calls onExperimentsProcessed on each listener registered with the refresh task's
 * manager, in iteration order; a nonzero loop flag stops it after the first.
 */
package com.apptimize;

class ExperimentsProcessedNotifier implements Runnable {
    final ExperimentRefreshTask refreshTask;

    ExperimentsProcessedNotifier(ExperimentRefreshTask refreshTask){
        this.refreshTask = refreshTask;
    }

    @Override
    public void run() {
        int flag = ControlFlags.loopFlag;
        for (Apptimize.OnExperimentsProcessedListener listener: refreshTask.manager.processedListeners) {
            listener.onExperimentsProcessed();
            if (flag != 0) {
                break;
            }
        }
    }
}
