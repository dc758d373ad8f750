/*
 * Request body that adds a name and a map of attributes, both taken from an
 * AttributesActionBuilder, to the JSON payload; createFactory starts a builder for the ATTRIBUTES
 * payload type.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributesRequest extends RequestBody
{
    private final String name;

    @Override
    protected void writeFields(JSONObject out) throws JSONException
    {
        out.put("", name);
        out.put("", new JSONObject(attributes));
    }

    public static AttributesActionBuilder<?> createFactory()
    {
        return new AttributesRequestBuilder(PayloadType.ATTRIBUTES);
    }

    private final Map<String, Object> attributes;

    protected AttributesRequest(AttributesActionBuilder<?> builder)
    {
        super(builder);
        name = builder.name;
        // Copies the builder's map and wraps it read-only, so later changes to the builder leave
        // this request unchanged.
        attributes = Collections.unmodifiableMap(new HashMap<>(builder.attributes));
    }
}
