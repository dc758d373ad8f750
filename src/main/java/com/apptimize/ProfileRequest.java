/*
 * Request body for the PROFILE payload type that adds no fields of its own, so its JSON carries
 * only what RequestBody writes from the builder.
 */
package com.apptimize;

import org.json.JSONObject;

class ProfileRequest extends RequestBody {
    @Override
    protected void writeFields(JSONObject jsonObject)
    {
        // nothing to add
    }

    public static ActionBuilder<?> createRequest()
    {
        return new ProfileRequestBuilder(PayloadType.PROFILE);
    }

    protected ProfileRequest(ActionBuilder<?> builder)
    {
        super(builder);
    }

}
