/*
 * A ResolveException subtype, so callers can tell a property that does not apply from a real
 * failure.
 */
package com.apptimize;

/**
 * A property that does not apply to this view (the view is in a state without it): not a fault.
 */
class ExemptResolveException extends ResolveException {
    ExemptResolveException(String message) {
        super(message);
    }
}
