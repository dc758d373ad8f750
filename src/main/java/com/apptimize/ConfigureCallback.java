/*
 * A run step that looks up the library core and, if it exists, starts the event sink and then
 * schedules an experiment refresh.
 */
package com.apptimize;

// Once the processes are joined, sets the uploader going and asks for the experiments
final class ConfigureCallback implements Runnable {
    final ConfigureTask owner;

    ConfigureCallback(ConfigureTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.core;
        if (core == null) {
            // With no core there is nothing to start, so the step does nothing.
            return;
        }
        core.getEventSink().start();
        core.getExperimentManager().scheduleRefresh();
    }
}
