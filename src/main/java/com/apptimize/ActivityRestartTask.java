package com.apptimize;

class ActivityRestartTask
        implements Runnable
{
    final ActivityListener2 listener;

    ActivityRestartTask(ActivityListener2 listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.taskRunner.handleActivityChange(listener.expectedActivity);
    }
}
