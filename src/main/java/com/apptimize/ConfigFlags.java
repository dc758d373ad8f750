/*
 * Holds one feature id with its optional values object and converts it to and from JSON. fromJson
 * picks the subclass when the JSON lists experiments.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of one feature, by feature id; a JSON with experiments reads as an ExperimentContainer.
 */
public class ConfigFlags {
    static int loopGuard;

    private final long featureId;
    private final JSONObject values;

    ConfigFlags(long featureId, JSONObject values) {
        this.featureId = featureId;
        this.values = values;
    }

    public static ConfigFlags fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        // Optional: values is null when absent.
        JSONObject values = json.optJSONObject("values");
        if (json.has("experiments")) {
            return new ExperimentContainer(json.getLong("featureId"), values, json.getJSONArray("experiments"), config);
        }
        return new ConfigFlags(json.getLong("featureId"), values);
    }

    public JSONObject toJson() throws JSONException {
        // putOpt leaves "values" out when it is null, so a round trip keeps the absence.
        return new JSONObject().put("featureId", featureId).putOpt("values", values);
    }

    public long getFeatureId() {
        return featureId;
    }

    public JSONObject getValues() {
        return values;
    }
}
