/*
 * Rule value that always resolves to its fixed string, whatever the state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value written into the rule itself.
 */
public class LiteralSource extends ValueSource {
    final String literal;

    public LiteralSource(String literal) {
        this.literal = literal;
    }

    @Override
    public Object resolve(FilterState options) {
        return literal;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // Only the literal is written, under the name at STRINGS[36].
        json.put(RuleEntry.STRINGS[36], literal);
    }
}
