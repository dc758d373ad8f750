/*
 * Receives each kind of parsed JSON response body, with one method taking no arguments for
 * failures.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ResultCallback
{
    void onConfig(JSONObject body);
    void onFeatures(JSONObject json);

    void onRegistration(JSONObject body);

    void onEvents(JSONObject body);

    void onSettings(JSONObject body);

    void onDeviceInfo(JSONObject body);

    void onFailure();
}
