/*
 * A request body that adds the builder's priority, copied when constructed, on top of the
 * builder's parameters.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class PriorityRequest extends RequestBody {
    private final int priority;

    protected PriorityRequest(PriorityBuilder<?> builder) {
        super(builder);
        priority = builder.priority;
    }

    @Override
    protected void writeFields(JSONObject out) throws JSONException {
        out.put("", priority);
    }
}
