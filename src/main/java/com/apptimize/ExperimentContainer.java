/*
 * Feature flags that also parse a JSON array of experiments into ExperimentHolders, each built
 * with the shared config. When serialized, they write those experiments back under the experiments
 * key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature settings that hold experiments of their own.
 */
public class ExperimentContainer extends ConfigFlags {
    private final List<ExperimentHolder> experiments;

    ExperimentContainer(long featureId, JSONObject values, JSONArray experiments, ApptimizeConfig config) throws JSONException {
        super(featureId, values);
        List<ExperimentHolder> list = new ArrayList<ExperimentHolder>();
        // A malformed element throws JSONException out of the constructor, so no container is ever
        // built with a partial list.
        for (int i = 0; i < experiments.length(); i++) {
            list.add(new ExperimentHolder(experiments.getJSONObject(i), config));
        }
        this.experiments = Collections.unmodifiableList(list);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ExperimentHolder experiment : experiments) {
            array.put(experiment.toJson());
        }
        // Adds experiments to the parent's JSON, replacing any key of that name that the parent
        // wrote.
        return super.toJson().put("experiments", array);
    }

    public List<ExperimentHolder> getExperiments() {
        return experiments;
    }
}
