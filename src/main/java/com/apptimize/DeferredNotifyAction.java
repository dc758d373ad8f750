/*
 * Calls onComplete on every results listener of the task's owner, in iteration order. If one
 * listener throws, the loop ends and the exception goes to the caller.
 */
package com.apptimize;

/**
 * Tells the result listeners that the state was reloaded, with the results unchanged.
 */
class DeferredNotifyAction implements Runnable {
    final DeferredNotifyTask task;

    DeferredNotifyAction(DeferredNotifyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (ResultsListener listener : task.owner.listeners) {
            listener.onComplete();
        }
    }
}
