/*
 * Defers one ActivityListener call on a given activity until this Runnable is run. The run method
 * only passes the activity to the listener.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbackTask implements Runnable {
    final ActivityTaskRunner runner;
    final ActivityListener listener;
    final Activity activity;

    ActivityCallbackTask(ActivityTaskRunner runner, ActivityListener listener, Activity activity) {
        this.runner = runner;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        listener.onActivity(activity);
    }
}
