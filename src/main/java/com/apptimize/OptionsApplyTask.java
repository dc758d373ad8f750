/*
 * Runnable that holds options and a participation source. When run, it wraps itself in an
 * OptionsApplySerializedTask and passes that to TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class OptionsApplyTask implements Runnable {
    final ApptimizeOptions options;
    final ParticipationSource reason;

    OptionsApplyTask(ApptimizeOptions options, ParticipationSource reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new OptionsApplySerializedTask(this));
    }
}
