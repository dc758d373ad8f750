package com.apptimize;

class StateCheckTask
        implements Runnable
{
    final ExperimentState2 owner;

    StateCheckTask(ExperimentState2 owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        synchronized (owner)
        {
            if (owner.state == ExperimentState.EXPIRED)
            {
                owner.onExpired();
            }
        }
    }
}
