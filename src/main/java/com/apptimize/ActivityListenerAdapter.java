/*
 * Forwards each activity callback to ScreenshotTracker.handleActivity, passing the tracker held by
 * the owning ActivityBinding.
 */
package com.apptimize;

import android.app.Activity;

class ActivityListenerAdapter implements ActivityListener {
    final ActivityBinding owner;

    ActivityListenerAdapter(ActivityBinding owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        ScreenshotTracker.handleActivity(this.owner.tracker, activity);
    }
}
