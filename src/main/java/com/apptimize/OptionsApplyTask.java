package com.apptimize;

final class OptionsApplyTask implements Runnable {
    final ApptimizeOptions options;
    final ParticipationSource reason;

    OptionsApplyTask(ApptimizeOptions options2, ParticipationSource reason2) {
        options = options2;
        reason = reason2;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new OptionsApplySerializedTask(this));
    }
}
