/*
 * Counts the owner's event through the core unless a logger handles it first.
 */
package com.apptimize;

// Counts one occurrence of an event
final class EventCallback implements Runnable {
    final EventPostTask owner;

    EventCallback(EventPostTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // When the logger returns true for the event name, it has handled the event and nothing is
        // counted.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, owner.eventName)) {
            return;
        }
        // Without a core or an event name, it only logs a warning with the name, which may be
        // null.
        if (Apptimize.core == null || owner.eventName == null) {
            Log2.warningAltTag(Apptimize.TAG, String.valueOf(owner.eventName));
            return;
        }
        Apptimize.core.trackIncrement(owner.eventName);
    }
}
