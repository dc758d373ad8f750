/*
 * Contract for rule results written out as JSON: an expiry plus two arrays of rules, each computed
 * against a given FilterState.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A rule result that is sent as JSON: its expiry and its rules, split by whether they hold in a state.
 */
public interface JsonConvertible {
    Long getExpiry();

    JSONArray primaryJson(FilterState options) throws JSONException;

    JSONArray secondaryJson(FilterState options) throws JSONException;
}
