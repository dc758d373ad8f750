/*
 * Runnable that runs a ResultsListenerNotifier over this task's syncer and new results inside
 * DebugFlags.runGuarded, tagged with StateSyncer.TAG.
 */
package com.apptimize;

class SyncResultTask implements Runnable {
    final StateSyncer stateSyncer;
    final PreviousResults newResults;

    SyncResultTask(StateSyncer stateSyncer, PreviousResults newResults) {
        this.stateSyncer = stateSyncer;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        DebugFlags.runGuarded(StateSyncer.TAG, new ResultsListenerNotifier(this));
    }
}
