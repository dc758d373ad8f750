/*
 * Gives each event kind three spellings. getKey is the constant name, getName is its lowercase
 * form, and getV3Prefix is that form plus a colon, so SCREEN gives SCREEN, screen and screen:.
 */
package com.apptimize;

import java.util.Locale;

/**
 * Kinds of events: those the app tracks and the diagnostic ones the Environment records.
 */
public enum EventType {
    CUSTOM, LIFECYCLE, ATTRIBUTE, SCREEN, INTERACTION,
    ANR, CERTIFICATE, DEVICE_LISTED, EMPTY, ERROR, EVENT_MESSAGE, JSON_ERROR, LOG_MESSAGE, NULL_INTEGER_VAR,
    PARSE_FAILURE, PRIMARY_CONFIG_FOUND, TYPE_MISMATCH, VARIABLE_MISMATCH;

    public String getName() {
        // Locale.ROOT keeps the lowercasing the same on every device, whatever the default
        // locale's casing rules.
        return name().toLowerCase(Locale.ROOT);
    }

    public String getKey() {
        return name();
    }

    /** Prefix of the metric a tracked event of this kind counts under. */
    public String getV3Prefix() {
        return getName() + ':';
    }
}
