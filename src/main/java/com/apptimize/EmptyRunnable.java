/*
 * A Runnable whose run has no effect; it only keeps the ExperimentManager it was built with.
 */
package com.apptimize;

class EmptyRunnable implements Runnable
{
    final ExperimentManager owner;

    EmptyRunnable(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // do nothing
    }
}
