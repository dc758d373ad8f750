/*
 * Parses a variant from JSON with optional rule and flag arrays and an optional main flags object,
 * writes the same shape back, and decides the variant in evaluate. As a filter it is a leaf with
 * no children; as an experiment node its rules are the primary rules and it has no secondary ones.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of the metadata: its key, the rules that switch it on and the settings (flags) it carries.
 */
public class Variant implements Filter, ExperimentNode {
    private final String key;
    private final List<RuleEntry> rules;
    private final List<ConfigFlags> flags;
    private final ConfigFlags mainFlags;

    public Variant(String key, List<RuleEntry> rules, List<ConfigFlags> flags, ConfigFlags mainFlags) {
        this.key = key;
        // The lists are copied and wrapped read-only, so later changes in the caller do not reach
        // the variant; null lists throw NullPointerException.
        this.rules = Collections.unmodifiableList(new ArrayList<RuleEntry>(rules));
        this.flags = Collections.unmodifiableList(new ArrayList<ConfigFlags>(flags));
        this.mainFlags = mainFlags;
    }

    public static Variant fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        List<RuleEntry> rules = new ArrayList<RuleEntry>();
        JSONArray array = json.optJSONArray("rules");
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(RuleEntry.fromJson(array.getJSONObject(i), config));
        }
        List<ConfigFlags> flags = new ArrayList<ConfigFlags>();
        array = json.optJSONArray("flags");
        for (int i = 0; array != null && i < array.length(); i++) {
            flags.add(ConfigFlags.fromJson(array.getJSONObject(i), config));
        }
        JSONObject main = json.optJSONObject("main");
        // The key is required, and getString throws JSONException when it is missing; a missing
        // main object leaves mainFlags null.
        return new Variant(json.getString("key"), rules, flags, main != null ? ConfigFlags.fromJson(main, config) : null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("key", key);
        // Empty lists and a null main are left out, so JSON that lacked them reads back the same.
        if (!rules.isEmpty()) {
            json.put("rules", RuleEntry.toJsonArray(rules));
        }
        if (!flags.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ConfigFlags f : flags) {
                array.put(f.toJson());
            }
            json.put("flags", array);
        }
        if (mainFlags != null) {
            json.put("main", mainFlags.toJson());
        }
        return json;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    public List<ConfigFlags> getFlags() {
        return flags;
    }

    public ConfigFlags getMainFlags() {
        return mainFlags;
    }

    /** The user's override when there is one, else whether all rules hold (null when one cannot be told). */
    public Boolean evaluate(FilterState context, Map<String, Boolean> overrides) {
        // An override wins even when its value is null, and then the rules are not evaluated.
        if (overrides.containsKey(key)) {
            return overrides.get(key);
        }
        Boolean result = Boolean.TRUE;
        // The rules combine as a three-valued AND. Any false returns FALSE at once, an unknown
        // rule makes the result null unless a later rule is false, and with no rules the result is
        // TRUE. For rules true, null, false the answer is FALSE at the third rule; for true, null
        // it is null.
        for (RuleEntry rule : rules) {
            Boolean value = rule.evaluate(context);
            if (value == null) {
                result = null;
            } else if (!value) {
                return Boolean.FALSE;
            }
        }
        return result;
    }

    public boolean isApplicable(Boolean value) {
        return value != null;
    }

    @Override
    public List<RuleEntry> getPrimaryRules() {
        return rules;
    }

    @Override
    public List<RuleEntry> getSecondaryRules() {
        return Collections.emptyList();
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitVariant(this);
    }

    @Override
    public List<Filter> getChildren() {
        return Collections.emptyList();
    }
}
