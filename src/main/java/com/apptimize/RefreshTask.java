/*
 * Runnable that, when run, tells the activity lifecycle tracker to notifyBackground.
 */
package com.apptimize;

class RefreshTask implements Runnable {
    final ActivityLifecycleTracker tracker;

    RefreshTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyBackground();
    }
}
