/*
 * Checks how lifecycle events from one ActivityLifecycleSource reach the trackers built on it. The
 * ActivityTracker's callbacks and the ActivityLifecycleTracker's foreground and background signals
 * are all logged into seen, and the tests count entries there. Other tests cover
 * ActivityTaskRunner, which waits for an attached activity and posts work to the main thread, and
 * AnrWatchdog, which reports a blocked main thread through the Environment. Some signals arrive
 * only after the lifecycle call returns, so await drains the main looper until a condition holds.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifeActivityTest {
    /**
     * Copy-on-write, so entries can be added from other threads while count iterates the list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * The data of each ANR event; events of any other type are dropped.
     */
    final List<Map<String, Object>> anrs = new CopyOnWriteArrayList<>();
    ActivityLifecycleSource lifecycle;
    ApptimizeConfig config;
    ActivityTracker tracker;
    ActivityLifecycleTracker appState;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        lifecycle = new ActivityLifecycleSource(app);
        Environment env = new Environment() {
            @Override
            public void recordWithData(EventType type, Map<String, Object> data) {
                if (type == EventType.ANR) anrs.add(data);
            }
        };
        config = new ApptimizeConfig(env, new SessionStore(), null);
        tracker = new ActivityTracker(lifecycle, config, null);
        tracker.addListener(recorder(""));
        appState = new ActivityLifecycleTracker(lifecycle, config, TaskDispatcher.instance);
        appState.addListener(new AppStateListener() {
            @Override public void onBackground() { seen.add("app:background"); }
            @Override public void onForeground(Activity a) { seen.add("app:foreground"); }
        });
    }

    /**
     * Callbacks that log each event under the given prefix, so a late listener's entries can be
     * told apart from the first listener's.
     */
    LifecycleCallbacks recorder(final String prefix) {
        return new LifecycleCallbacks() {
            @Override public void onAppBackgrounded() { seen.add(prefix + "backgrounded"); }
            @Override public void onActivityStarted(Activity a) { seen.add(prefix + "started"); }
            @Override public void onActivityResumed(Activity a) { seen.add(prefix + "resumed"); }
        };
    }

    static void await(Callable<Boolean> cond, long millis) throws Exception {
        // Polls until the deadline, draining the main looper every 20 ms so that posted work runs;
        // the final assert fails if the condition is still false at the end.
        long end = System.currentTimeMillis() + millis;
        while (!cond.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.call());
    }

    int count(String s) {
        int n = 0;
        for (String x : seen) if (x.equals(s)) n++;
        return n;
    }

    @Test
    public void foregroundBackgroundAndReturnSeen() throws Exception {
        assertTrue(appState.isInBackground());
        // setup runs create, start and resume. For this first activity the tracker reports resumed
        // but not started, and the app comes to the foreground once.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, count("resumed"));
        assertEquals(0, count("started"));
        assertEquals(1, count("app:foreground"));
        assertFalse(appState.isInBackground());

        // a listener that comes late is told where things stand
        tracker.addListener(recorder("late:"));
        assertEquals(1, count("late:resumed"));

        c.pause().stop();
        // The background signals may come after stop returns, so this waits up to 3 s for exactly
        // one of each.
        await(() -> count("backgrounded") == 1 && count("app:background") == 1, 3000);
        assertTrue(appState.isInBackground());

        // back from the background: a new session starts with this activity, told once
        c.start().resume();
        // On return, started is reported once, resumed stays at its earlier count of one, and the
        // app comes to the foreground a second time.
        assertEquals(1, count("started"));
        assertEquals(1, count("resumed"));
        assertEquals(2, count("app:foreground"));
    }

    @Test
    public void destroyedActivityLeavesTheForeground() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Calls onActivityDestroyed directly on every listener of the source, with no pause or
        // stop first, and still expects both background signals.
        for (ActivityCallbacks cb : lifecycle.listeners) cb.onActivityDestroyed(a);
        await(() -> count("backgrounded") == 1 && count("app:background") == 1, 3000);
    }

    @Test
    public void uiWorkRunsOnTheCurrentActivity() throws Exception {
        final ActivityTaskRunner runner = new ActivityTaskRunner();
        final List<Object> ran = new CopyOnWriteArrayList<>();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        runner.runWithActivity(new ActivityListener() {
            @Override public void onActivity(Activity act) {
                runner.assertStarted();
                ran.add(act);
            }
        });
        assertTrue(ran.isEmpty()); // no activity attached yet: it waits
        runner.attach(a);
        assertEquals(1, ran.size());
        assertTrue(ran.get(0) == a);

        // The task is handed to the runner from another thread and is expected to run on the main
        // looper's thread, which is the thread it records.
        Thread worker = new Thread(() -> runner.runWhenVisible(() -> ran.add(Thread.currentThread())));
        worker.start();
        worker.join();
        await(() -> ran.size() == 2, 2000);
        assertTrue(ran.get(1) == Looper.getMainLooper().getThread());
    }

    @Test
    public void anrWatchdogReportsBlockedMainThread() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        AnrWatchdog watchdog = new AnrWatchdog(config, appState);
        // the main thread answers during the first poll (5 s): nothing is reported
        long start = System.currentTimeMillis();
        // For 3 s the main looper is drained every 20 ms, so the main thread keeps answering.
        while (System.currentTimeMillis() < start + 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The test then sleeps without draining, past the point where the first poll ends, and
        // still expects no report.
        Thread.sleep(2500);
        assertTrue(anrs.isEmpty());
        // then it stays blocked through the next poll
        while (anrs.isEmpty() && System.currentTimeMillis() < start + 12000) Thread.sleep(20);
        assertEquals(1, anrs.size());
        // The text of the report's data must contain this test method's name.
        assertTrue(anrs.get(0).toString().contains("anrWatchdogReportsBlockedMainThread"));
        // Passes the watchdog a background signal directly once the check is done.
        watchdog.onBackground();
    }
}
