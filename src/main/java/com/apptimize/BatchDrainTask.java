/*
 * Runs the tasks waiting under one batch number in the scheduler's context, removing that batch
 * from the context before running them.
 */
package com.apptimize;

import java.util.List;

class BatchDrainTask implements Runnable
{
    final int batchNumber;
    final BatchScheduler owner;

    BatchDrainTask(BatchScheduler owner, int batchNumber)
    {
        this.owner = owner;
        this.batchNumber = batchNumber;
    }

    @Override
	public void run()
    {
        // Because the batch is removed before running, a second drain for the same number finds
        // null and returns.
        List<Runnable> waiting = owner.context.remove(batchNumber);
        if (waiting == null)
        {
            return;
        }

        for (Runnable r : waiting)
        {
            r.run();
            if (BatchScheduler.enabled)
            {
                break;
            }
        }
    }
}
