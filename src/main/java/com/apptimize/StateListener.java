package com.apptimize;

class StateListener implements LifecycleListener {
    final ExperimentState2 owner;

    StateListener(ExperimentState2 experimentState2) {
        owner = experimentState2;
    }

    @Override
    public void onPause() {
        synchronized (owner) {
            if (owner.state == ExperimentState.ACTIVE) {
                owner.state = ExperimentState.PAUSED;
                owner.onPaused();
                if (StateFlags.branchMode == 0) {
                    return;
                }
            }
            if (owner.state == ExperimentState.PENDING) {
                owner.processPending();
            }
        }
    }

    @Override
    public void onResume() {
        owner.scheduler.scheduleAtMost(5L);
    }
}
