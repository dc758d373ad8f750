/*
 * Tracks which activities are visible and turns their start and background signals into app-level
 * foreground and background events for registered listeners. Activity callbacks arrive through the
 * static dispatch methods and run a state machine in appState, guarded by this object's monitor.
 * Leaving the foreground first marks a pending background and schedules the session timer;
 * enterBackground then completes the move and notifies listeners. Each forwarded event also
 * records visibility and currentActivity, so addListener can replay the latest state to a listener
 * that joins late.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ActivityMonitor {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };
    /**
     * Copy-on-write list: each loop over it walks a snapshot, so a listener added while events are
     * being sent is skipped in that pass and no ConcurrentModificationException is thrown.
     */
    private List<LifecycleCallbacksWrapper> listeners = new CopyOnWriteArrayList<>();

    /**
     * Both sets are backed by a WeakHashMap, so an activity drops out of them once it is
     * garbage-collected and the tracker never keeps it alive.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> pausedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Read and written only inside synchronized blocks or methods on this object.
     */
    private AppState appState;
    private DelayedTask sessionTimer;
    private final ApptimizeConfig sdkState;
    private final RemoteConfigManager eventSink;

    /**
     * Together with currentActivity, this holds the last event sent to listeners so it can be
     * replayed; both are written outside the lock.
     */
    private Visibility visibility = Visibility.NONE;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ActivityTracker(ActivityLifecycleSource components, ApptimizeConfig sdkState, RemoteConfigManager eventSink) {
        this.eventSink = eventSink;
        this.sdkState = sdkState;
        // The session timer is created here but only armed later by onBackground.
        sessionTimer = sdkState.getSession().schedule(new SessionTimerTask(this));
        this.appState = AppState.INITIAL;
        // With a null source no lifecycle callbacks are hooked up, and the state stays INITIAL
        // until the dispatch methods are called some other way.
        if (components != null) {
            components.register(new ActivityTrackerCallbacks(this));
        }
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key cycles with period 5 by character index, so characters 0, 5, 10 share
            // one key, characters 1, 6, 11 the next, and so on; XOR with the same key undoes
            // itself.
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the JVM's canonical copy of the string, so equal decoded constants
        // share one instance.
        return new String(chars).intern();
    }

    @Override
    public void addListener(LifecycleCallbacks listener) {
        // The new listener gets the current state replayed to it before it joins the list, so it
        // starts in step with the tracker before receiving later events.
        dispatchToListener(listener);
        listeners.add(new LifecycleCallbacksWrapper(eventSink, listener));
    }

    /**
     * Nothing is replayed if the remembered activity has been collected or visibility is still
     * NONE; STARTED, RESUMED and FOREGROUND map to the started, resumed and backgrounded
     * callbacks.
     */
    private void dispatchToListener(LifecycleCallbacks listener) {
        Activity activity = currentActivity.get();
        if (activity != null) {
            switch (visibility) {
                case STARTED:
                    listener.onActivityStarted(activity);
                    break;
                case FOREGROUND:
                    listener.onAppBackgrounded();
                    break;
                case RESUMED:
                    listener.onActivityResumed(activity);
                    break;
                default:
                    break;
            }
        }
    }

    final void enterBackground() {
        boolean changed = false;
        // Only a pending background is completed, so a resume that arrived after onBackground,
        // which moves the state back to FOREGROUND, cancels the transition.
        synchronized (this) {
            if (appState == AppState.BACKGROUND_PENDING) {
                appState = AppState.BACKGROUND;
                changed = true;
            }
        }

        // Listeners are called after the monitor is released, so their code never runs while
        // holding this object's lock.
        if (changed) {
            visibility = Visibility.FOREGROUND;
            for(LifecycleCallbacks listener: listeners) listener.onAppBackgrounded();
        }
    }

    private synchronized void onBackground(boolean justPausing) {
        // A second background signal while pending or already backgrounded only logs a warning and
        // does not reschedule the timer.
        if (appState != AppState.BACKGROUND_PENDING && appState != AppState.BACKGROUND) {
            appState = AppState.BACKGROUND_PENDING;

            // A pause arms the timer to run at once; otherwise it is set to run after a delay of
            // at least 600.
            if (justPausing) {
                sessionTimer.scheduleNow();
            } else {
                sessionTimer.scheduleAtLeast(600);
            }
        } else {
            Log2.warningAltTag(TAG, STRINGS[2]);
        }
    }

    private void onActivityResumed(Activity activity) {
        boolean changed = false;
        boolean newToForeground = false;

        synchronized (this) {
            // Only INITIAL and BACKGROUND produce listener events: INITIAL to FOREGROUND sends
            // onActivityResumed, BACKGROUND to FOREGROUND sends onActivityStarted, and
            // BACKGROUND_PENDING to FOREGROUND is silent because the app never reached the
            // background.
            switch (appState) {
                case FOREGROUND:
                    Log2.debugLocal(TAG, STRINGS[3]);
                    break;
                case BACKGROUND_PENDING:
                    appState = AppState.FOREGROUND;
                    break;
                case BACKGROUND:
                    appState = AppState.FOREGROUND;
                    changed = true;
                    newToForeground = true;
                    break;
                case INITIAL:
                    appState = AppState.FOREGROUND;
                    changed = true;
                    break;
                default:
                    break;
            }
        }

        // As in enterBackground, the state is decided under the lock but listeners are called
        // outside it.
        if (changed) {
            visibility = newToForeground ? Visibility.STARTED : Visibility.RESUMED;
            currentActivity = new WeakReference<>(activity);
            for(LifecycleCallbacks listener: listeners) {
                if (newToForeground) {
                    listener.onActivityStarted(activity);
                } else {
                    listener.onActivityResumed(activity);
                }
            }
        }
    }

    /**
     * Walks the current thread's stack and returns true if any frame matches both the class name
     * in STRINGS[0] and the method name in STRINGS[1].
     */
    final boolean isInStackTrace() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        for(StackTraceElement se : ste) {
            if (se.getClassName().equals(STRINGS[0]) &&
                    se.getMethodName().equals(STRINGS[1])) {
                return true;
            }
        }
        return false;
    }

    private void addStartedActivity(Activity activity) {
        boolean newVisibility = false;

        synchronized (this) {
            // Only the first activity added to an empty set counts as the app becoming visible;
            // later starts are just recorded.
            if (startedActivities.isEmpty()) {
                newVisibility = true;
            }
            startedActivities.add(activity);
        }

        if (newVisibility) {
            onActivityResumed(activity);
        }
    }

    final synchronized void addPausedActivity(Activity activity) {
        pausedActivities.add(activity);
    }

    final synchronized void removePausedActivity(Activity activity) {
        pausedActivities.remove(activity);
    }

    // Entry points used by the lifecycle listener to reach the private handlers
    static void dispatchActivityStarted(ActivityTracker tracker, Activity activity) {
        // Static bridges let the lifecycle callbacks object reach the private handlers without
        // exposing them as instance API.
        tracker.addStartedActivity(activity);
    }

    static void dispatchBackground(ActivityTracker tracker, boolean justPausing) {
        tracker.onBackground(justPausing);
    }
}
