/*
 * Moves the owning channel between states on lifecycle callbacks, holding the owner's monitor
 * while it changes state.
 */
package com.apptimize;

class StateListener implements LifecycleListener {
    final LiveChannel owner;

    StateListener(LiveChannel liveChannel) {
        owner = liveChannel;
    }

    @Override
    public void onPause() {
        synchronized (owner) {
            if (owner.state == ChannelState.ACTIVE) {
                owner.state = ChannelState.PAUSED;
                owner.onPaused();
                // With branchMode 0, a channel that was active only pauses. Otherwise the pending
                // check below still runs on the now-paused state.
                if (StateFlags.branchMode == 0) {
                    return;
                }
            }
            if (owner.state == ChannelState.PENDING) {
                owner.processPending();
            }
        }
    }

    @Override
    public void onResume() {
        // Asks for the owner's scheduled work to run within 5 ms, pulling any later pending run
        // forward rather than adding a second one.
        owner.scheduler.scheduleAtMost(5L);
    }
}
