/*
 * When run, passes a captured bitmap for an activity to ScreenshotTracker.onScreenshotReady, with
 * null and true as the third and fourth arguments. The activity and the bitmap are held until it
 * runs.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotRunnable implements Runnable {
    final Activity activity;
    final Bitmap shotBitmap;
    final ScreenshotTracker tracker;

    ScreenshotRunnable(ScreenshotTracker screenshotTracker, Activity activity, Bitmap shotBitmap) {
        this.tracker = screenshotTracker;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override
    public void run() {
        this.tracker.onScreenshotReady(this.activity, this.shotBitmap, null, true);
    }
}
