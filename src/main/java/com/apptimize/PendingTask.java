/*
 * Pairs a Runnable with a done flag, false until set.
 */
package com.apptimize;

class PendingTask {
    final Runnable runnable;
    boolean done;

    PendingTask(Runnable runnable) {
        this.runnable = runnable;
    }
}
