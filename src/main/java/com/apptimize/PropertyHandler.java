/*
 * Describes one saved property to its store through overrides. Only isSkipped has a default,
 * false, so every property is saved unless a subclass says otherwise.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * One property of a store: its key, the value to save, and what to do with the loaded value.
 */
abstract class PropertyHandler<T> {
    abstract String getKey();

    abstract Object getValue() throws JSONException;

    /** Takes the loaded value, null when nothing is stored. */
    abstract void apply(T value) throws JSONException;

    /** True when the property is to be removed rather than saved. */
    boolean isSkipped() {
        return false;
    }
}
