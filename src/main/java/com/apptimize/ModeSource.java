/*
 * Carries a mode flag and, when run, queues a ModeUpdater built from itself through
 * TaskDispatcher's serialized execution.
 */
package com.apptimize;

// Switches the mode in which set values override the experiments
final class ModeSource implements Runnable {
    final boolean mode;

    ModeSource(boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new ModeUpdater(this));
    }
}
