/*
 * A JSONObject built from an id and the result's two JSON forms, both computed for the given
 * filter state, with the uploader kept as a field beside it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the results that EventUploader sends: a result's id with its rules that hold and those that do
 * not in the given state.
 */
class ResultSource extends JSONObject {
    final EventUploader uploader;

    ResultSource(EventUploader uploader, Long id, JsonConvertible result, FilterState options) throws JSONException {
        this.uploader = uploader;
        put("", id);
        put("", result.primaryJson(options));
        put("", result.secondaryJson(options));
    }
}
