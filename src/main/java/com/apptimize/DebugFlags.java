/*
 * Wraps tasks so that any Throwable they throw is logged under the caller's tag instead of
 * escaping. The three named variants all take the default-label path.
 */
package com.apptimize;

/**
 * Runs the library's tasks so that a failure in one is logged under the caller's tag and goes no further.
 */
class DebugFlags {
    static boolean debug;
    static boolean enabled;
    static boolean state;

    static void runSafely(String tag, Runnable task, String label) {
        // Catching Throwable, not just Exception, also keeps Errors from reaching the caller.
        try {
            task.run();
        } catch (Throwable t) {
            Log2.error(tag, label, t);
        }
    }

    static void runSafely(String tag, Runnable task) {
        // The log label defaults to the task's simple class name.
        runSafely(tag, task, task.getClass().getSimpleName());
    }

    static void runGuarded(String tag, Runnable task) {
        runSafely(tag, task);
    }

    static void runTagged(String tag, Runnable task) {
        runSafely(tag, task);
    }

    static void runLogged(String tag, Runnable task) {
        runSafely(tag, task);
    }
}
