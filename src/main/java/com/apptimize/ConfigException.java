/*
 * An unchecked exception, so callers need not declare it; it carries only a message.
 */
package com.apptimize;

/**
 * A configuration (properties or experiment metadata) that cannot be used.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
