/*
 * Holds an event name and value and, when run, passes a TrackEventAction through
 * TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class TrackEventTask implements Runnable {
    final String eventName;
    final double value;

    TrackEventTask(String eventName, double value) {
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new TrackEventAction(this));
    }
}
