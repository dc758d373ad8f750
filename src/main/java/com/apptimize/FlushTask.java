package com.apptimize;

class FlushTask implements Runnable {
    final ImageCache screenTracker;

    FlushTask(ImageCache screenTracker) {
        this.screenTracker = screenTracker;
    }

    @Override
    public void run() {
        screenTracker.ensureCacheDir();
    }
}
