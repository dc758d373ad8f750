/*
 * Hands its task to TaskDispatcher.instance to run on a new thread.
 */
package com.apptimize;

class BackgroundRunnable implements Runnable {
    final Runnable task;

    BackgroundRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        TaskDispatcher.instance.runInNewThread(task);
    }
}
