/*
 * Runs a RefreshAction for its database through DebugFlags.runGuarded, using Database's tag.
 */
package com.apptimize;

class ScheduledRefresh implements Runnable {
    final Database database;

    ScheduledRefresh(Database database) {
        this.database = database;
    }

    @Override
    public void run() {
        DebugFlags.runGuarded(Database.TAG, new RefreshAction(this));
    }
}
