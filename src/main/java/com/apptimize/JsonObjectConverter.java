/*
 * Turns a stored string back into a JSONObject; malformed text throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectConverter extends PropertyConverter<JSONObject> {
    @Override
    JSONObject get(String value) throws JSONException {
        return new JSONObject(value);
    }
}
