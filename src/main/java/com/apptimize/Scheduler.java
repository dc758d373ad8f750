/*
 * Keeps the latest options given to configure in a volatile field, replacing any earlier ones.
 */
package com.apptimize;

/**
 * Holds the options that the current experiments set for the running session.
 */
public class Scheduler {
    private volatile ExperimentOptions options;

    public void configure(ExperimentOptions options) {
        this.options = options;
    }
}
