/*
 * Carries its own message, which getMessage returns in place of the superclass's, and an optional
 * cause.
 */
package com.apptimize;

/**
 * A view property that could not be read, written or converted.
 */
class ResolveException extends ApptimizeRuntimeException {
    private final String message;

    ResolveException(String message) {
        this.message = message;
    }

    ResolveException(String message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
