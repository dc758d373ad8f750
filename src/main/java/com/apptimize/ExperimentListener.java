package com.apptimize;

/**
 * A listener registered on the manager for its experiments.
 */
public interface ExperimentListener {
}
