/*
 * Sends verbose traces, and errors from null checks, to the log under this class's simple name.
 */
package com.apptimize;

/**
 * Verbose traces of what the library does, with the object they are about.
 */
class DebugLog {
    static final String TAG = DebugLog.class.getSimpleName();

    static void trace(String message, Object subject) {
        // The subject is joined by string concatenation, so a null subject prints as null instead
        // of failing.
        Log2.verbose(TAG, message + subject);
    }

    static void log(String message) {
        Log2.verbose(TAG, message);
    }

    static void traceAction(String message, Object action) {
        Log2.verbose(TAG, message + action);
    }

    /**
     * Logs an error rather than throwing, so the caller carries on with the null value.
     */
    static void assertNotNull(String message, Object subject) {
        if (subject == null) {
            Log2.error(TAG, message);
        }
    }
}
