/*
 * A Runnable that, when run, passes its wrapped task to the runner's runWhenVisible.
 */
package com.apptimize;

class DeferredTask implements Runnable {
    final ActivityTaskRunner runner;
    final Runnable task;

    DeferredTask(ActivityTaskRunner runner, Runnable task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runWhenVisible(task);
    }
}
