/*
 * Applies the options taken from its OptionsApplyTask owner when constructed. It stores them in
 * the shared options field, changes the log level when they set one, then runs a ListenerDispatch
 * built from itself.
 */
package com.apptimize;

import java.util.List;

// Applies new options: the log level they carry, then the update listeners
final class OptionsApplySerializedTask implements Runnable {
    final OptionsApplyTask owner;
    final ApptimizeOptions options;

    OptionsApplySerializedTask(OptionsApplyTask owner) {
        this.owner = owner;
        this.options = owner.options;
    }

    List<UpdateListener> getListeners() {
        return Apptimize.updateListeners;
    }

    @Override
    public void run() {
        // With no options nothing changes, and the listeners are not told either.
        if (options == null) {
            return;
        }
        Apptimize.options = options;
        if (options.getLogLevel() != null) {
            Log2.setLevel(options.getLogLevel());
        }
        new ListenerDispatch(this).run();
    }
}
