package com.apptimize;

import android.app.Activity;

class ActivityResumeTask implements Runnable {
    final ActivityTracker2 tracker;
    final ActivityLifecycleDispatcher wrapper;
    final Activity activity;

    ActivityResumeTask(ActivityTracker2 tracker, ActivityLifecycleDispatcher wrapper, Activity activity) {
        this.tracker = tracker;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
