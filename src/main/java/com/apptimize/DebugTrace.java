/*
 * Writes verbose lines under ExperimentManager's tag, with an optional number appended to the
 * message.
 */
package com.apptimize;

/**
 * Verbose trace of the manager's enrollment steps.
 */
class DebugTrace {
    static void log(String message) {
        Log2.verbose(ExperimentManager.TAG, message);
    }

    static void logValue(String message, long value) {
        Log2.verbose(ExperimentManager.TAG, message + value);
    }
}
