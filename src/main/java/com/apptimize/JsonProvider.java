/*
 * Base for classes that hand out a JSONObject on request.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Gives a JSON document.
 */
abstract class JsonProvider {
    public abstract JSONObject getJson();
}
