/*
 * Builds a JSON body from the builder's parameters and lets each subclass write its own fields on
 * top. The type and the parameters are read from the builder once, in the constructor.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body made by a BaseBuilder: its kind, the builder's parameters and the fields each kind adds.
 */
public abstract class RequestBody {
    static int guardFlag;
    static int flowGuard;

    private final PayloadType type;
    private final Map<String, Object> params;

    protected RequestBody(BaseBuilder<?, ?> builder) {
        this.type = builder.getConfig();
        this.params = builder.getParams();
    }

    protected abstract void writeFields(JSONObject out) throws JSONException;

    public PayloadType getType() {
        return type;
    }

    public JSONObject toJson() throws JSONException {
        // A null parameter map gives an empty object, and the JSONObject constructor copies the
        // map, so the builder's map is never written to.
        JSONObject out = params == null ? new JSONObject() : new JSONObject(params);
        // Fields written here replace any parameter under the same key.
        writeFields(out);
        return out;
    }
}
