/*
 * A map holding an exception's class name, message and stack trace text under the keys exception,
 * message and trace. The message entry may be null.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The details of a diagnostic event caused by an exception.
 */
class ExceptionDetails extends HashMap<String, Object> {
    final Environment environment;

    ExceptionDetails(Environment environment, Exception exception) {
        this.environment = environment;
        put("exception", exception.getClass().getName());
        put("message", exception.getMessage());
        put("trace", CommonUtils.stackTraceToString(exception));
    }
}
