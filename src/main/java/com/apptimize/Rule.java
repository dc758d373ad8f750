/*
 * Wraps a TargetingSpec read from a JSON object, and writes it back by letting the spec add its
 * fields to a new, empty object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of a v3 experiment: its targeting.
 */
public class Rule {
    final TargetingSpec targeting;

    private Rule(TargetingSpec targeting) {
        this.targeting = targeting;
    }

    public static Rule fromJson(JSONObject json) throws JSONException {
        return new Rule(TargetingSpec.fromJson(json, null));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        return json;
    }
}
