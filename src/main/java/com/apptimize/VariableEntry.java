/*
 * A JSON object filled entirely in its constructor, from a key, a value and the variable's type as
 * VariableAccessor reports it. The uploader reference is only stored.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the variables that EventUploader sends: a declared dynamic variable's name, value and type.
 */
class VariableEntry extends JSONObject {
    final EventUploader uploader;

    VariableEntry(EventUploader uploader, ApptimizeVar<?> var, String key, Object value) throws JSONException {
        this.uploader = uploader;
        put("", key);
        put("", value);
        put("", VariableAccessor.getType(var));
    }
}
