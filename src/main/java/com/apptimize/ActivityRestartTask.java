/*
 * Runnable that asks the listener's task runner to handle an activity change for the listener's
 * expected activity.
 */
package com.apptimize;

class ActivityRestartTask
        implements Runnable
{
    final ActivityReadyRunnable listener;

    ActivityRestartTask(ActivityReadyRunnable listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.taskRunner.handleActivityChange(listener.expectedActivity);
    }
}
