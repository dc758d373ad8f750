/*
 * Runs load on the database of the ScheduledRefresh it was given.
 */
package com.apptimize;

class RefreshAction implements Runnable {
    final ScheduledRefresh task;

    RefreshAction(ScheduledRefresh task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.database.load();
    }
}
