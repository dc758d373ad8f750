package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotRunnable implements Runnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final ActivityTracker3 tracker;

    ScreenshotRunnable(ActivityTracker3 activityTracker3, Activity activity, Bitmap shotBitmap) {
        this.tracker = activityTracker3;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.tracker.onScreenshotReady(this.activity, this.shotBitmap, null, true);
    }
}
