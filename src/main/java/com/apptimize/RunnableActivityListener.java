/*
 * Adapts a Runnable to ActivityListener: every activity notice runs the task, whatever the
 * activity, and the runner is kept as a field.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityListener implements ActivityListener {
    final ActivityTaskRunner runner;
    final Runnable task;

    RunnableActivityListener(ActivityTaskRunner runner, Runnable task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.run();
    }
}
