/*
 * Unchecked exception that can be built empty or wrapping a cause.
 */
package com.apptimize;

public class ApptimizeRuntimeException extends RuntimeException {
    public ApptimizeRuntimeException() {
    }

    public ApptimizeRuntimeException(Throwable cause) {
        super(cause);
    }
}
