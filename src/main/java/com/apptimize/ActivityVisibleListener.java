/*
 * Adapts an ActivityBinding to ActivityListener: each activity it receives goes straight to the
 * binding's tracker through handleVisible, with no filtering and no state of its own.
 */
package com.apptimize;

import android.app.Activity;

class ActivityVisibleListener implements ActivityListener {
    final ActivityBinding binder;

    ActivityVisibleListener(ActivityBinding activityBinder) {
        this.binder = activityBinder;
    }

    @Override // com.apptimize.ActivityListener
    public void onActivity(Activity activity) {
        this.binder.tracker.handleVisible(activity);
    }
}
