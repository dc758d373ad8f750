/*
 * A request body holding a label, an event type and extra properties taken from its builder.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TrackingRequest extends RequestBody {
    private final String label;
    private final EventType target;
    private final Map<String, Object> extras;

    protected TrackingRequest(TrackingBuilder<?> builder) {
        super(builder);
        label = builder.label;
        target = builder.target;
        // The extras are copied into a new map and wrapped read-only, so later changes to the
        // builder's map do not reach the request; a null map stays null.
        extras = builder.extras == null ? null : Collections.unmodifiableMap(new HashMap<String, Object>(builder.extras));
    }

    @Override
    protected void writeFields(JSONObject out) throws JSONException {
        out.put("", label);
        out.put("", target == null ? null : target.getKey());
        out.put("", extras == null ? null : new JSONObject(extras));
    }
}
