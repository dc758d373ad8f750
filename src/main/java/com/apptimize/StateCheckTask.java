/*
 * Runnable that calls onExpired on a LiveChannel if its state is EXPIRED when checked.
 */
package com.apptimize;

class StateCheckTask
        implements Runnable
{
    final LiveChannel owner;

    StateCheckTask(LiveChannel owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // The check and the onExpired call both run under the channel's monitor, so code that also
        // locks the channel sees them as one step.
        synchronized (owner)
        {
            if (owner.state == ChannelState.EXPIRED)
            {
                owner.onExpired();
            }
        }
    }
}
