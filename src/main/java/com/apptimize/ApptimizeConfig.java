/*
 * Holds the environment, session store, tracker and scheduler that callers share, and guards a
 * per-thread section that cannot be re-entered. Callers bracket work with enter and exit, and
 * enter throws IllegalStateException if the current thread is already inside. Actions handed to
 * post are queued and run by exit after the thread's flag is cleared. Before the queued actions
 * run, the pending list is swapped for a fresh one, so anything posted while they run waits for a
 * later exit.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ApptimizeConfig {

    private static final String reentrantMessage;

    static {
        reentrantMessage = decode("");
    }

    // Reverses the XOR obfuscation applied to the string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private Environment environment;
    private SessionStore session;
    private Config tracker;
    private Scheduler scheduler;
    public static boolean strictMode;
    /**
     * Each thread sees its own value, so one thread being between enter and exit does not make
     * another thread's enter fail.
     */
    private ThreadLocal<Boolean> running = new ThreadLocalFlag(this);
    /**
     * Actions queued by post; exit runs them and replaces the list.
     */
    private List<Runnable> pending = new ArrayList<Runnable>();

    public ApptimizeConfig(Environment environment, SessionStore session, Config tracker) {
        this(environment, session, tracker, null);
    }

    public ApptimizeConfig(Environment environment, SessionStore session, Config tracker, Scheduler scheduler) {
        boolean wasStrict = strictMode;
        this.environment = environment;
        this.session = session;
        this.tracker = tracker;
        // A null scheduler is replaced with a new Scheduler, so getScheduler never returns null.
        this.scheduler = scheduler != null ? scheduler : new Scheduler();
        if (Log2.flag != 0) {
            strictMode = !wasStrict;
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public SessionStore getSession() {
        return session;
    }

    public Config getTracker() {
        return tracker;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void enter() {
        if (running.get()) {
            throw new IllegalStateException(reentrantMessage);
        }
        running.set(true);
    }

    public void exit() {
        // The flag is cleared before the tasks run, so a task may call enter again on this thread
        // without throwing.
        running.set(false);
        // The fresh list is swapped in first so that a task calling post adds to the new list, not
        // to the one being iterated, which would throw ConcurrentModificationException.
        List<Runnable> tasks = pending;
        pending = new ArrayList<Runnable>();
        for (Runnable task : tasks) {
            task.run();
            if (strictMode) break;
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void post(Runnable action) {
        pending.add(action);
    }
}
