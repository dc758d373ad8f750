/*
 * Runnable that runs an ExperimentsProcessedNotifier for the manager through DebugFlags.runSafely,
 * tagged with ExperimentManager.TAG.
 */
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
        DebugFlags.runSafely(ExperimentManager.TAG, new ExperimentsProcessedNotifier(this));
    }
}
