package com.apptimize;

import android.app.Activity;

class ActivityVisibleListener implements ActivityListener {
    final ActivityBinder binder;

    ActivityVisibleListener(ActivityBinder activityBinder) {
        this.binder = activityBinder;
    }

    @Override // com.apptimize.ActivityListener
    public void onActivityVisible(Activity activity) {
        this.binder.tracker.handleVisible(activity);
    }
}
