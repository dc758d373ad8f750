/*
 * Reads a rule list and a target list from a node's JSON under two keys, keeps them, and writes
 * them back under the same keys. fromJson fixes which keys are used, the constructor parses each
 * rule through RuleEntry with the config, and writeTo is the inverse.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The primary rules of a model node and the targets they turn on, read from and written into the node's JSON.
 */
public class TargetingSpec {
    private final String rulesKey;
    private final String targetsKey;
    private final List<RuleEntry> rules;
    final List<Target> targets;

    TargetingSpec(String rulesKey, String targetsKey, JSONObject json, ApptimizeConfig config) throws JSONException {
        this.rulesKey = rulesKey;
        this.targetsKey = targetsKey;
        List<RuleEntry> list = new ArrayList<RuleEntry>();
        // A missing key, or a value under it that is not an array, gives no rules rather than an
        // error.
        JSONArray array = json.optJSONArray(rulesKey);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(RuleEntry.fromJson(array.getJSONObject(i), config));
            }
        }
        this.rules = Collections.unmodifiableList(list);
        JSONArray targetArray = json.optJSONArray(targetsKey);
        this.targets = targetArray != null ? Target.fromJsonArray(targetArray) : Collections.<Target>emptyList();
    }

    public static TargetingSpec fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new TargetingSpec("targeting", "targets", json, config);
    }

    public void writeTo(JSONObject json) throws JSONException {
        // Empty lists are left out, so a node that had neither key gets none added on write.
        if (!rules.isEmpty()) {
            json.put(rulesKey, RuleEntry.toJsonArray(rules));
        }
        if (!targets.isEmpty()) {
            json.put(targetsKey, Target.toJsonArray(targets));
        }
    }

    public List<RuleEntry> getRules() {
        return rules;
    }
}
