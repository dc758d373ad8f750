/*
 * Asks the syncer for a refresh, then runs the callback on the same thread once that call returns.
 */
package com.apptimize;

class ReloadNotifyTask implements Runnable {
    final StateSyncer syncer;
    final Runnable callback;

    ReloadNotifyTask(StateSyncer syncer, Runnable callback) {
        this.syncer = syncer;
        this.callback = callback;
    }

    @Override
    public void run() {
        syncer.requestRefresh();
        callback.run();
    }
}
