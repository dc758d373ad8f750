package com.apptimize;

/**
 * The activity listeners through which an ActivityTracker3 takes its screenshots.
 */
class ActivityBinding {
    final ActivityTracker3 tracker;
    final ActivityListener capture;
    final ActivityListener visible;

    ActivityBinding(ActivityTracker3 tracker) {
        this.tracker = tracker;
        this.capture = new ActivityListenerAdapter(this);
        this.visible = new ActivityVisibleListener(this);
    }
}
