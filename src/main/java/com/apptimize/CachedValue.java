/*
 * Wraps a value cached for the session in the JSON form it arrived in.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value cached for the session, kept as the JSON it was given in.
 */
public class CachedValue {
    private final JSONObject json;

    CachedValue(JSONObject json) {
        this.json = json;
    }

    JSONObject toJson() {
        return json;
    }

    static CachedValue fromJson(JSONObject json, ApptimizeConfig context) throws JSONException {
        // Copied through its string form, so later changes to the given object do not reach the
        // cached one.
        return new CachedValue(new JSONObject(json.toString()));
    }
}
