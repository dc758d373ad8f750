/*
 * Relays Android activity lifecycle callbacks to the ActivityCallbacks listeners held by an
 * ActivityLifecycleSource. Once registered with the Application, each of the seven callbacks walks
 * tracker.listeners in iteration order and calls the matching listener method with the activity.
 * Each method reads LifecycleFlags.enabled once on entry, and when it is set the walk returns
 * after the first listener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Listeners are read from this source on every callback rather than copied here, so additions
     * or removals there apply from the next lifecycle event.
     */
    final ActivityLifecycleSource tracker;

    ActivityLifecycleDispatcher(ActivityLifecycleSource tracker) {
        this.tracker = tracker;
    }

    /**
     * The Bundle Android passes is not forwarded; listeners receive only the activity.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The flag is captured before the loop, so a change made by a listener does not alter this
        // call's walk.
        boolean z = LifecycleFlags.enabled;
        // With no listeners registered the loop body never runs and the callback does nothing.
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityCreated(activity);
            if (z) {
                return;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityStarted(activity);
            if (z) {
                return;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityResumed(activity);
            if (z) {
                return;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityPaused(activity);
            if (z) {
                return;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityStopped(activity);
            if (z) {
                return;
            }
        }
    }

    /**
     * As with creation, the outState Bundle stays with Android and only the activity reaches the
     * listeners.
     */
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivitySaveInstanceState(activity);
            if (z) {
                return;
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        boolean z = LifecycleFlags.enabled;
        Iterator<ActivityCallbacks> it = this.tracker.listeners.iterator();
        while (it.hasNext()) {
            it.next().onActivityDestroyed(activity);
            if (z) {
                return;
            }
        }
    }
}
