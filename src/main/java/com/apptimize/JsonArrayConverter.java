/*
 * Turns a stored string back into a JSONArray; text that is not a valid JSON array throws
 * JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

class JsonArrayConverter extends PropertyConverter<JSONArray> {
    @Override
    JSONArray get(String value) throws JSONException {
        return new JSONArray(value);
    }
}
