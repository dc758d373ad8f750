/*
 * Rule value that resolves to the state's variants stored under one fixed key, and serializes as
 * that key alone.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A key whose set of values the state holds (the variants by key); the options' template for the key
 * gives the resources it names.
 */
public class KeySource extends ValueSource {
    final String key;

    public KeySource(String key) {
        this.key = key;
    }

    @Override
    public Object resolve(FilterState options) {
        // This is a plain map lookup, so a key with no entry resolves to null.
        return options.getVariantsByKey().get(key);
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(RuleEntry.STRINGS[28], key);
    }
}
