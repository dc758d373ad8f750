package com.apptimize;

class AttributesUpdateRunnable implements Runnable
{
    final ExperimentManager manager;
    final boolean needAttributesUpdateEntry;
    final PreviousResults resultsV3;
    final Runnable completionCallback;

    AttributesUpdateRunnable(ExperimentManager manager, boolean needAttributesUpdateEntry, PreviousResults resultsV3, Runnable completionCallback)
    {
        this.manager = manager;

        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        manager.updateOnAttributesChange(needAttributesUpdateEntry, resultsV3);

        completionCallback.run();
    }
}
