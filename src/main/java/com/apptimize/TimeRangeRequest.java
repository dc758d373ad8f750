/*
 * A request body that copies its builder's from and to times at construction, so later changes to
 * the builder do not reach it, and writes both in writeFields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimeRangeRequest extends RequestBody {
    private final long fromTime;
    private final long toTime;

    protected TimeRangeRequest(TimeRangeBuilder<?> builder) {
        super(builder);
        fromTime = builder.fromTime;
        toTime = builder.toTime;
    }

    @Override
    protected void writeFields(JSONObject out) throws JSONException {
        out.put("", fromTime);
        out.put("", toTime);
    }
}
