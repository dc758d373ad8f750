/*
 * getCapabilities returns a new CapabilitiesJson built from this reporter on every call.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the visual editor what this library can do (protocol versions, hooks armed).
 */
class CapabilitiesReporter {
    JSONObject getCapabilities() throws JSONException {
        return new CapabilitiesJson(this);
    }
}
