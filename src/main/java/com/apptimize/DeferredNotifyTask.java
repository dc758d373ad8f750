/*
 * Runs a DeferredNotifyAction bound to this task through DebugFlags.runSafely under StateSyncer's
 * log tag.
 */
package com.apptimize;

class DeferredNotifyTask implements Runnable
{
    final StateSyncer owner;

    DeferredNotifyTask(StateSyncer owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        DebugFlags.runSafely(StateSyncer.TAG, new DeferredNotifyAction(this));
    }
}
