/*
 * Wraps a fixed JSONObject so it can be handed out through JsonProvider; getJson returns the
 * stored reference.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonHolder extends JsonProvider
{
    private JSONObject json;

    private JsonHolder(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return this.json;
    }
}
