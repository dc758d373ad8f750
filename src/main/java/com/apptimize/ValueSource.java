/*
 * Subclasses must resolve a value against the filter state and write their own JSON. Version
 * comparison defaults to off, and clearing defaults to doing nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a rule takes the value it compares from.
 */
public abstract class ValueSource {
    public abstract Object resolve(FilterState options);

    /** Whether the resolved strings compare as version numbers. */
    public boolean comparesAsVersion(FilterState options) {
        return false;
    }

    /** Forgets what the last resolve held. */
    public void clear() {
    }

    public abstract void writeJson(JSONObject json) throws JSONException;
}
