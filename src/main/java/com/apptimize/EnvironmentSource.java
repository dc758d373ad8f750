/*
 * A rule operand that resolves by looking up its name among the filter state's string attributes.
 * It always compares as a version, whatever the attribute holds.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property of the app or device the rule runs on, held among the state's string attributes;
 * it compares as a version.
 */
public class EnvironmentSource extends ValueSource {
    final String name;
    final ApptimizeConfig environment;

    public EnvironmentSource(String name, ApptimizeConfig environment) {
        this.name = name;
        this.environment = environment;
    }

    @Override
    public Object resolve(FilterState options) {
        // An absent attribute resolves to null.
        return options.getStringAttributes().get(name);
    }

    @Override
    public boolean comparesAsVersion(FilterState options) {
        return true;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // Only the name is written; the environment reference is not part of the JSON.
        json.put(RuleEntry.STRINGS[33], name);
    }
}
