/*
 * Signals the owner, then waits up to one second for the latch; the result of the wait is ignored,
 * so the task returns when the latch opens or the second passes, whichever comes first.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchAwaitTask implements Runnable
{
    final CountDownLatch latch;
    final WaitCoordinator owner;

    LatchAwaitTask(WaitCoordinator owner, CountDownLatch latch)
    {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
	public void run()
    {
        try
        {
            owner.signal();
            latch.await(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, so code further up this thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
