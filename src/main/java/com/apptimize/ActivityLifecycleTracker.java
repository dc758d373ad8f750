/*
 * Tracks whether the app is in the foreground by keeping started activities in a weak-keyed set
 * and moving a state through STARTED, STOPPING and STOPPED. When the first activity enters an
 * empty set, listeners are told the app came to the foreground. When the last activity stops or is
 * destroyed, the state becomes STOPPING and an idle timer is armed for at least 600 ms. The timer
 * is built from a RefreshTask around this tracker; notifyBackground completes the move to STOPPED
 * and tells listeners. The state and the set are guarded by the instance lock, and listeners are
 * called outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements AppStateTracker {
    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    /**
     * Two log messages: index 0 is used when a start arrives while already STARTED, and index 1
     * when a background move is requested while already STOPPING or STOPPED.
     */
    private static final String[] STRINGS = new String[2];
    private final TaskDispatcher eventBus;
    /**
     * Created once in the constructor through the session's schedule call, then re-armed by
     * scheduleBackground each time the started set empties.
     */
    private DelayedTask idleTimer;
    /**
     * Copy-on-write, so the dispatch loops can iterate without holding the lock while addListener
     * appends from another thread; each listener is wrapped together with the event bus.
     */
    private List<DispatchingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as STOPPED, so isInBackground reports true until the first activity starts.
     */
    private AppState state = AppState.STOPPED;
    /**
     * Weak keys mean that an activity that is never stopped or destroyed can still be garbage
     * collected instead of being held by this set.
     */
    private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());

    // Messages are kept XOR-masked and unmasked when the class loads.
    static {
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = unmask("");
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by its index mod 5; for example, index
     * 7 uses the third key. The result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * If the lifecycle source is null, no callbacks are registered, and the state only changes
     * through direct calls to onActivityStarted.
     */
    public ActivityLifecycleTracker(ActivityLifecycleSource lifecycle, ApptimizeConfig executionContext, TaskDispatcher eventBus) {
        boolean shortCircuit = ControlFlags.shortCircuit;
        this.idleTimer = executionContext.getSession().schedule(new RefreshTask(this));
        this.eventBus = eventBus;
        if (lifecycle != null) {
            lifecycle.register(new StartStopListener());
        }
        if (Log2.debugFlag != 0) {
            ControlFlags.shortCircuit = !shortCircuit;
        }
    }

    @Override
    public void addListener(AppStateListener l) {
        this.listeners.add(new DispatchingListener(this.eventBus, l));
    }

    @Override
    public synchronized boolean isInBackground() {
        return this.state == AppState.STOPPED;
    }

    /**
     * Acts only when a background move is pending. In any other state, for example after an
     * activity started during the delay and set STARTED again, it returns without notifying
     * anyone.
     */
    final void notifyBackground() {
        boolean shortCircuit = ControlFlags.shortCircuit;
        synchronized (this) {
            if (this.state == AppState.STOPPING) {
                this.state = AppState.STOPPED;
                if (shortCircuit) {
                    return;
                }
            } else {
                return;
            }
        }
        // Listeners run after the lock is released, so their work does not hold up lifecycle
        // callbacks arriving on other threads.
        for (DispatchingListener listener : this.listeners) {
            listener.onBackground();
        }
    }

    /**
     * Runs when the started set has just become empty. A second call while already STOPPING or
     * STOPPED only logs a warning and leaves the pending timer alone.
     */
    private synchronized void scheduleBackground() {
        if (this.state != AppState.STOPPING && this.state != AppState.STOPPED) {
            this.state = AppState.STOPPING;
            // The delay lets a start that arrives soon afterwards cancel the move:
            // dispatchActivityStarted sets STARTED again, so notifyBackground then finds nothing
            // to do.
            this.idleTimer.scheduleAtLeast(600L);
            return;
        }
        Log2.warningAltTag(TAG, STRINGS[1]);
    }

    /**
     * Reached only for the activity that entered an empty started set.
     */
    private void dispatchActivityStarted(Activity activity) {
        boolean shortCircuit = ControlFlags.shortCircuit;
        boolean notify = false;
        synchronized (this) {
            switch (this.state) {
                case STARTED:
                    Log2.warningAltTag(TAG, STRINGS[0]);
                    if (shortCircuit) {
                        this.state = AppState.STARTED;
                        notify = true;
                    }
                    break;
                case STOPPING:
                    // Leaving before the background timer fired; listeners never saw the app go away.
                    this.state = AppState.STARTED;
                    notify = shortCircuit;
                    break;
                case STOPPED:
                    // Coming from STOPPED is a real return to the foreground, so every wrapped
                    // listener receives the starting activity.
                    this.state = AppState.STARTED;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (notify) {
            for (DispatchingListener listener : this.listeners) {
                listener.onForeground(activity);
                if (shortCircuit) {
                    break;
                }
            }
        }
    }

    /**
     * Emptiness is checked before adding, so only a change from zero to one started activity
     * dispatches. For example, when A starts and then B starts, A sees an empty set and
     * dispatches, while B sees {A} and does not.
     */
    final void onActivityStarted(Activity activity) {
        boolean shouldDispatch;
        synchronized (this) {
            shouldDispatch = this.startedActivities.isEmpty();
            this.startedActivities.add(activity);
        }
        if (shouldDispatch) {
            dispatchActivityStarted(activity);
        }
    }

    /**
     * Activities that were never recorded as started are ignored. This makes the stop and destroy
     * callbacks for one activity count once, because the second callback finds it already removed.
     */
    private void onActivityStopped(Activity activity) {
        boolean empty;
        synchronized (this) {
            if (!this.startedActivities.contains(activity)) {
                return;
            }
            this.startedActivities.remove(activity);
            empty = this.startedActivities.isEmpty();
        }
        // Only the removal that empties the set schedules the background move; stopping A while B
        // is still started just shrinks the set.
        if (empty) {
            scheduleBackground();
        }
    }

    // Passes the started and stopped activities on; a destroyed activity leaves the started set as a stopped one does.
    private class StartStopListener implements ActivityCallbacks {
        @Override public void onActivityCreated(Activity activity) {
        }

        @Override public void onActivityStarted(Activity activity) {
            ActivityLifecycleTracker.this.onActivityStarted(activity);
        }

        @Override public void onActivityResumed(Activity activity) {
        }

        @Override public void onActivityPaused(Activity activity) {
        }

        @Override public void onActivityStopped(Activity activity) {
            ActivityLifecycleTracker.this.onActivityStopped(activity);
        }

        @Override public void onActivitySaveInstanceState(Activity activity) {
        }

        @Override public void onActivityDestroyed(Activity activity) {
            ActivityLifecycleTracker.this.onActivityStopped(activity);
        }
    }
}
