/*
 * Runnable that, when run, builds a ListenerNotifier around itself and runs it at once on the same
 * thread.
 */
package com.apptimize;

// Tells the update listeners of the options that were applied
final class ListenerDispatch implements Runnable {
    final OptionsApplySerializedTask outer;

    ListenerDispatch(OptionsApplySerializedTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        new ListenerNotifier(this).run();
    }
}
