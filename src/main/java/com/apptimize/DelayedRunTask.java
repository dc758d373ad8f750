/*
 * Carries a Runnable and its TaskDispatcher; when run, it passes a DelayedRunAction bound to this
 * task to DebugFlags.runSafely under the dispatcher's tag.
 */
package com.apptimize;

class DelayedRunTask implements Runnable
{
    final TaskDispatcher owner;
    final Runnable runnable;

    DelayedRunTask(TaskDispatcher owner, Runnable runnable)
    {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        DebugFlags.runSafely(TaskDispatcher.TAG, new DelayedRunAction(this));
    }
}
