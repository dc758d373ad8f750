/*
 * Runnable that replays two lifecycle callbacks for one activity on the dispatcher. It calls the
 * created callback with a null second argument and then the resumed callback; the tracker field is
 * stored but not read here.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask implements Runnable {
    final ActivityLifecycleSource tracker;
    final ActivityLifecycleDispatcher wrapper;
    final Activity activity;

    ActivityResumeTask(ActivityLifecycleSource tracker, ActivityLifecycleDispatcher wrapper, Activity activity) {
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
