package com.apptimize;

class FlushTask implements Runnable {
    final ScreenTracker screenTracker;

    FlushTask(ScreenTracker screenTracker) {
        this.screenTracker = screenTracker;
    }

    @Override
    public void run() {
        screenTracker.ensureCacheDir();
    }
}
