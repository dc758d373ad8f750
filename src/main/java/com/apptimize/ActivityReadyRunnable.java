/*
 * Carries the activity expected to be current. When run, it passes an ActivityRestartTask built
 * from itself to DebugFlags.runTagged under ActivityTaskRunner's log tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityReadyRunnable implements Runnable {
    final ActivityTaskRunner taskRunner;
    final Activity expectedActivity;

    ActivityReadyRunnable(ActivityTaskRunner taskRunner, Activity expectedActivity) {
        this.taskRunner = taskRunner;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        DebugFlags.runTagged(ActivityTaskRunner.logTag, new ActivityRestartTask(this));
    }
}
