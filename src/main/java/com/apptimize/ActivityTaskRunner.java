/*
 * Runs tasks against the app's current Activity, either inline on the calling thread or handed to
 * a view's message queue or the activity's UI thread. ActivityHolder tracks the attached activity
 * and queues ActivityListeners; attach and runWithActivity call notifyActivityReady, which posts
 * an ActivityReadyRunnable to that activity's UI thread, and handleActivityChange drains the
 * holder's queued listeners for a given activity. While a task runs, ownerThread and running mark
 * the thread as being inside the runner, which lets nested runWithActivity calls and the assert
 * methods tell that they are already on it. Both runInline and handleActivityChange save and
 * restore these fields, so nested calls leave the outer state intact.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTaskRunner
{
    static final String logTag = ActivityTaskRunner.class.getSimpleName();

    private final TaskExecutor executor;
    private final ActivityHolder activityHolder;
    /**
     * Thread currently inside runInline or handleActivityChange; null until the first such run,
     * and null again once the outermost one returns, because each run restores the previous value.
     */
    Thread ownerThread = null;
    private boolean running = false;
    private Activity currentActivity = null;
    public static int suppressDepth = 0;

    public ActivityTaskRunner() {
        this.activityHolder = new ActivityHolder(this);
        this.executor = new TaskExecutor(ThreadPool.defaultPool);
    }

    public void attach(final Activity a)
    {
        activityHolder.attach(a);
        // Posts to the holder's current activity right after attaching, so listeners already
        // waiting in the holder have a chance to be handled.
        notifyActivityReady();
    }

    public void detach(final Activity a)
    {
        activityHolder.detach(a);
    }

    public void postToView(final View view, final Runnable task)
    {
        // On the main thread the task runs at once under runInline instead of waiting in the
        // view's queue.
        if (DeviceInfo.isMainThread())
        {
            runInline(task);
            if (suppressDepth == 0)
            {
                return;
            }
        }
        view.post(wrapForView(task));
    }

    private Runnable wrapForView(final Runnable runnable)
    {
        return new ThreadHandoff(this, runnable);
    }

    /**
     * Synchronized on the runner, so only one thread at a time is inside runInline or
     * handleActivityChange; the finally block restores the previous owner and running flag even
     * when the task throws.
     */
    public synchronized void runInline(final Runnable task)
    {
        Thread oldThread = ownerThread;
        ownerThread = Thread.currentThread();
        boolean oldRunning = running;
        running = true;
        try
        {
            DebugFlags.runLogged(logTag, task);
        }
        finally
        {
            ownerThread = oldThread;
            running = oldRunning;
        }
    }

    public void postDeferred(final Runnable task)
    {
        this.enqueue(new DeferredTask(this, task));
    }

    public void runWhenVisible(final Runnable task)
    {
        runWithActivity(new RunnableActivityListener(this, task));
    }

    public void runWithActivity(final ActivityListener cb)
    {
        // The direct path is only for a thread already inside runInline or handleActivityChange;
        // any other thread queues the listener instead.
        if (running && ownerThread == Thread.currentThread())
        {
            // Already running on this runner's thread: use the current activity directly.
            cb.onActivity(activityHolder.getActivity());
            if (suppressDepth == 0)
            {
                return;
            }
        }
        // The listener waits in the holder; notifyActivityReady then posts to the current
        // activity's UI thread, if there is one.
        activityHolder.enqueue(cb);
        notifyActivityReady();
    }

    private void notifyActivityReady()
    {
        final Activity activity = activityHolder.getActivity();
        // With no attached activity nothing is posted, and queued listeners stay in the holder.
        if (activity == null)
        {
            Log2.warning(logTag, "");
        }
        else
        {
            activity.runOnUiThread(new ActivityReadyRunnable(this, activity));
        }
    }

    synchronized void handleActivityChange(final Activity activity)
    {
        // A ready notice for an activity that is no longer the holder's current one is ignored, so
        // listeners run only for the current activity.
        if (activityHolder.getActivity() != activity)
        {
            Log2.debug(logTag, "");
            return;
        }
        Thread oldThread = ownerThread;
        ownerThread = Thread.currentThread();
        boolean oldRunning = running;
        running = true;
        Activity oldActivity = currentActivity;
        currentActivity = activity;
        try
        {
            // Listeners are pulled one at a time for this activity until the holder returns null.
            ActivityListener cb = activityHolder.nextListener(activity);
            while (cb != null)
            {
                DebugFlags.runLogged(logTag, new ActivityCallbackTask(this, cb, activity));
                cb = activityHolder.nextListener(activity);
                if (suppressDepth != 0)
                {
                    break;
                }
            }
        }
        finally
        {
            ownerThread = oldThread;
            running = oldRunning;
            currentActivity = oldActivity;
        }

    }

    public void enqueue(final Runnable task)
    {
        executor.execute(task);
    }

    public void assertMainThread()
    {
        // The check is skipped when ThreadPolicy.enforceMainThread is off; otherwise it passes
        // only for the thread currently inside the runner, not for any other thread.
        if (ThreadPolicy.enforceMainThread && ownerThread != Thread.currentThread())
        {
            Log2.errorAltTag(logTag, "");
            throw new IllegalStateException("");
        }
    }

    public void assertActivity(final Activity a)
    {
        if (activityHolder.getActivity() != a)
        {
            Log2.errorAltTag(logTag, "");
            throw new IllegalStateException("");
        }
    }

    public void assertStarted()
    {
        // The caller must be inside runInline or handleActivityChange; with enforcement off, only
        // the running flag is checked.
        assertMainThread();
        if (!running)
        {
            Log2.errorAltTag(logTag, "");
            throw new IllegalStateException("");
        }
    }

}
