/*
 * Carries the setupAgain choice. When run, it passes a ResetRunnable built from itself to the
 * serialized dispatcher.
 */
package com.apptimize;

// Wipes the library's stored state, then sets it up again when asked to
final class SetupController implements Runnable {
    final boolean setupAgain;

    SetupController(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new ResetRunnable(this));
    }
}
