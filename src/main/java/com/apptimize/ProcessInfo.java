/*
 * Keeps one background HandlerThread per process. It is created and started on the first call to
 * current and then reused for the life of the process.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * This process's side of the cross-process session: the thread on which the service's messages are handled.
 */
class ProcessInfo {
    private static ProcessInfo current;
    private final HandlerThread thread;

    private ProcessInfo() {
        thread = new HandlerThread(ProcessInfo.class.getSimpleName());
        thread.start();
    }

    /**
     * Synchronized so that concurrent first callers still create only one thread.
     */
    static synchronized ProcessInfo current() {
        if (current == null) {
            current = new ProcessInfo();
        }
        return current;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
