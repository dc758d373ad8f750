/*
 * Forwards each message, unchanged, to the environment's logEvent, one call per handle.
 */
package com.apptimize;

/**
 * Hands messages to the environment as diagnostic events.
 */
class EventReporter {
    final Environment environment;
    final Object source;

    EventReporter(Environment environment, Object source) {
        this.environment = environment;
        this.source = source;
    }

    void handle(Object origin, String message) {
        environment.logEvent(message);
    }
}
