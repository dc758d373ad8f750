/*
 * Supplies new JSON objects as SdkJsonObject instances behind the plain JSONObject type.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonObjectFactory
{
    public static JSONObject create()
    {
        return new SdkJsonObject();
    }
}
