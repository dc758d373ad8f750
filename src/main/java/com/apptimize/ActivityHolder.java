/*
 * Holds the current activity weakly, so holding it does not stop the activity from being
 * collected, and queues listeners for it. Every method locks the holder, so attach, detach and
 * polling never interleave.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * ActivityTaskRunner's current activity and the listeners waiting to run on it.
 */
class ActivityHolder {
    final ActivityTaskRunner runner;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private final Queue<ActivityListener> pending = new ArrayDeque<>();

    ActivityHolder(ActivityTaskRunner runner) {
        this.runner = runner;
    }

    synchronized void attach(Activity a) {
        activity = new WeakReference<>(a);
    }

    synchronized void detach(Activity a) {
        // Clears only when the detached activity is still the current one, so a late detach of an
        // old activity does not drop a newer one.
        if (activity.get() == a) {
            activity = new WeakReference<>(null);
        }
    }

    synchronized Activity getActivity() {
        return activity.get();
    }

    synchronized void enqueue(ActivityListener listener) {
        pending.add(listener);
    }

    // The next waiting listener, while the given activity is still the current one.
    synchronized ActivityListener nextListener(Activity a) {
        // A null activity never matches, even when the reference has been cleared and get() also
        // returns null.
        return a != null && activity.get() == a ? pending.poll() : null;
    }
}
