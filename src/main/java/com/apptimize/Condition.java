/*
 * Parses a condition from JSON, keeps its two rule lists and its target, and writes it back out. A
 * missing "any" or "all" array is kept as null rather than as an empty list, so toJson writes only
 * the keys the input had. The getters that the rule-visiting code uses turn null into an empty
 * list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns its target on when any of its "any" rules holds, or when all of its "all" rules (none given: always)
 * and the experiment's targeting hold.
 */
public class Condition implements Filter, ExperimentNode {
    private final List<RuleEntry> anyRules;
    private final List<RuleEntry> allRules;
    private final Target target;

    public Condition(List<RuleEntry> anyRules, List<RuleEntry> allRules, Target target) {
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.target = target;
    }

    /**
     * getString throws JSONException when "target" is missing; both rule arrays are optional.
     */
    public static Condition fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        return new Condition(readRules(json.optJSONArray("any"), config), readRules(json.optJSONArray("all"), config),
                new Target(json.getString("target")));
    }

    /**
     * Returns null for an absent array and an unmodifiable list for a present one, even an empty
     * one. A single bad entry fails the whole parse.
     */
    private static List<RuleEntry> readRules(JSONArray array, ApptimizeConfig config) throws JSONException {
        if (array == null) {
            return null;
        }
        List<RuleEntry> rules = new ArrayList<RuleEntry>();
        for (int i = 0; i < array.length(); i++) {
            rules.add(RuleEntry.fromJson(array.getJSONObject(i), config));
        }
        return Collections.unmodifiableList(rules);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("target", target.getName());
        if (anyRules != null) {
            json.put("any", RuleEntry.toJsonArray(anyRules));
        }
        if (allRules != null) {
            json.put("all", RuleEntry.toJsonArray(allRules));
        }
        return json;
    }

    public List<RuleEntry> getAnyRules() {
        return anyRules != null ? anyRules : Collections.<RuleEntry>emptyList();
    }

    /**
     * Unlike getAnyRules and getSecondaryRules, this returns null when the JSON had no "all"
     * array.
     */
    public List<RuleEntry> getAllRules() {
        return allRules;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    public List<RuleEntry> getPrimaryRules() {
        return getAnyRules();
    }

    @Override
    public List<RuleEntry> getSecondaryRules() {
        return allRules != null ? allRules : Collections.<RuleEntry>emptyList();
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitCondition(this);
    }

    /**
     * A leaf: a condition has no child filters.
     */
    @Override
    public List<Filter> getChildren() {
        return Collections.emptyList();
    }
}
