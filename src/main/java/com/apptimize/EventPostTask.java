/*
 * A Runnable carrying an event name; running it hands an EventCallback that wraps this task to
 * TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class EventPostTask implements Runnable {
    final String eventName;

    EventPostTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new EventCallback(this));
    }
}
