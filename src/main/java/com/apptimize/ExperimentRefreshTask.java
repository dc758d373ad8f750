package com.apptimize;

class ExperimentRefreshTask
        implements Runnable
{
    final ExperimentManager manager;

    ExperimentRefreshTask(ExperimentManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        SafeRunner.run(ExperimentManager.TAG, new ExperimentsProcessedNotifier(this));
    }
}
