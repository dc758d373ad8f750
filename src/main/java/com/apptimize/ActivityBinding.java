/*
 * Ties a ScreenshotTracker to two activity listeners, each given this binding so it can reach the
 * tracker through it.
 */
package com.apptimize;

/**
 * The activity listeners through which an ScreenshotTracker takes its screenshots.
 */
class ActivityBinding {
    final ScreenshotTracker tracker;
    final ActivityListener capture;
    final ActivityListener visible;

    ActivityBinding(ScreenshotTracker tracker) {
        this.tracker = tracker;
        this.capture = new ActivityListenerAdapter(this);
        this.visible = new ActivityVisibleListener(this);
    }
}
