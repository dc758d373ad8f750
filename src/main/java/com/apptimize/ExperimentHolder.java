/*
 * Wraps the targeting read from one experiment's JSON. toJson writes that targeting into a fresh
 * object through TargetingSpec.writeTo, so the output holds only the targeting fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment inside feature settings: its targeting.
 */
public class ExperimentHolder {
    final TargetingSpec targeting;

    ExperimentHolder(JSONObject json, ApptimizeConfig config) throws JSONException {
        this.targeting = TargetingSpec.fromJson(json, config);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        targeting.writeTo(json);
        return json;
    }
}
