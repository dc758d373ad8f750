/*
 * Only holds the ExperimentManager given at construction.
 */
package com.apptimize;

class HookResultsListener {
    final ExperimentManager manager;

    HookResultsListener(ExperimentManager manager) {
        this.manager = manager;
    }
}
