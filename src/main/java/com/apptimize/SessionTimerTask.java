/*
 * A Runnable that calls the tracker's enterBackground when it runs.
 */
package com.apptimize;

class SessionTimerTask implements Runnable {
    final ActivityTracker tracker;

    SessionTimerTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.enterBackground();
    }
}
