/*
 * A value source that fills the template from the filter state's object attributes on each
 * resolve, and writes the raw template back into rule JSON.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A string whose placeholders are filled from the state's attributes.
 */
public class TemplateSource extends ValueSource {
    final String template;

    public TemplateSource(String template) {
        this.template = template;
    }

    @Override
    public Object resolve(FilterState options) {
        try {
            return RuleEntry.substitutePlaceholders(template, options.getObjectAttributes());
        } catch (UnsupportedEncodingException e) {
            // An encoding failure during substitution resolves to null instead of throwing.
            return null;
        }
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(RuleEntry.STRINGS[29], template);
    }
}
