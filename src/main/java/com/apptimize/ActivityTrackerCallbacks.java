/*
 * Feeds lifecycle events into ActivityTracker. Start and resume report the activity as started,
 * and pause records it as paused. Stop and destroy drop it from the started set and report
 * background once that set is empty.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTrackerCallbacks
        implements ActivityCallbacks
{
    final ActivityTracker tracker;

    ActivityTrackerCallbacks(ActivityTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // A destroy is handled as a stop, and the membership check makes a second removal of the
        // same activity do nothing.
        onActivityStopped(activity);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // The activity is taken off the paused list before it is reported as started.
        tracker.removePausedActivity(activity);
        ActivityTracker.dispatchActivityStarted(tracker, activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        boolean empty;
        // The check, the removal and the emptiness test share the tracker's lock, so only one of
        // two activities stopping at once can see the set become empty; the dispatch itself runs
        // outside the lock.
        synchronized (tracker)
        {
            if (!tracker.startedActivities.contains(activity))
            {
                return;
            }
            tracker.startedActivities.remove(activity);
            empty = tracker.startedActivities.isEmpty();
        }
        if (empty)
        {
            ActivityTracker.dispatchBackground(tracker, !tracker.isInStackTrace());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        tracker.addPausedActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        ActivityTracker.dispatchActivityStarted(tracker, activity);
    }
}
