/*
 * Runs a deferred refresh completion: it passes the stored flag and counter snapshot to
 * completeRefresh and then runs the completion callback. The callback runs only after
 * completeRefresh returns normally, so an exception there skips it.
 */
package com.apptimize;

class AttributesUpdateRunnable implements Runnable
{
    final ExperimentManager manager;
    final boolean needAttributesUpdateEntry;
    final CounterSnapshot resultsV3;
    final Runnable completionCallback;

    AttributesUpdateRunnable(ExperimentManager manager, boolean needAttributesUpdateEntry, CounterSnapshot resultsV3, Runnable completionCallback)
    {
        this.manager = manager;

        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        manager.completeRefresh(needAttributesUpdateEntry, resultsV3);

        completionCallback.run();
    }
}
