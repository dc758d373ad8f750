/*
 * Runs one metric update: the logger may take the call, a missing core or event name only logs a
 * warning, and otherwise the value goes to the core.
 */
package com.apptimize;

// Adds a value to an event's metric
final class TrackEventAction implements Runnable {
    final TrackEventTask owner;

    TrackEventAction(TrackEventTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, owner.eventName)) {
            return;
        }
        if (Apptimize.core == null || owner.eventName == null) {
            // String.valueOf turns a null name into the text "null" for the warning.
            Log2.warningAltTag(Apptimize.TAG, String.valueOf(owner.eventName));
            return;
        }
        Apptimize.core.trackMetric(owner.eventName, owner.value);
    }
}
