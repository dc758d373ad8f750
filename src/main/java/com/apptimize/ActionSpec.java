/*
 * Builds a node's secondary rules through TargetingSpec, passing it the names "secondary" and
 * "secondaryTargets". The private constructor leaves fromJson as the only way to create one.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The secondary rules of a model node and their targets.
 */
public class ActionSpec extends TargetingSpec {
    private ActionSpec(JSONObject json, ApptimizeConfig config) throws JSONException {
        super("secondary", "secondaryTargets", json, config);
    }

    public static ActionSpec fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new ActionSpec(json, config);
    }
}
