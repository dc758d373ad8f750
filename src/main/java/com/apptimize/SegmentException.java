/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.apptimize;

/**
 * Thrown when the keys of an experiment's segments cannot be collected.
 */
class SegmentException extends RuntimeException {
    SegmentException(String message) {
        super(message);
    }
}
