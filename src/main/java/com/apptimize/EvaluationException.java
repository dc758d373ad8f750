/*
 * A ConfigException subtype that takes only a message, with no cause.
 */
package com.apptimize;

/**
 * Metadata or a rule that cannot be evaluated.
 */
public class EvaluationException extends ConfigException {
    public EvaluationException(String message) {
        super(message);
    }
}
