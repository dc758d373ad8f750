/*
 * Only holds the ExperimentManager given at construction.
 */
package com.apptimize;

class HookHandler {
    final ExperimentManager manager;

    HookHandler(ExperimentManager manager) {
        this.manager = manager;
    }
}
