/*
 * A single method, so callers can ask for state without knowing where it is kept.
 */
package com.apptimize;

/**
 * Turns experiment metadata into the client state the manager evaluates; given null, it gives the
 * state it holds now (or null when it holds none).
 */
interface StateSource {
    ClientState load(BaseExperiment metadata);
}
