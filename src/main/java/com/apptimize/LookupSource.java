/*
 * Resolves a named attribute by trying the string map, then the boolean map, then the object map,
 * and serializes as that name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attribute of the state, looked up by name among its string, boolean and object attributes.
 */
public class LookupSource extends ValueSource {
    final String name;

    public LookupSource(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(FilterState options) {
        Object value = options.getStringAttributes().get(name);
        // The first non-null hit wins, so a name in both the string and boolean maps resolves to
        // the string, and a name in none gives null.
        if (value == null) {
            value = options.getBoolAttributes().get(name);
        }
        return value != null ? value : options.getObjectAttributes().get(name);
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(RuleEntry.STRINGS[38], name);
    }
}
