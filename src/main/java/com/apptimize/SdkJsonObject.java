package com.apptimize;

import org.json.JSONObject;

/**
 * The JSON object the SDK builds its own documents in.
 */
class SdkJsonObject extends JSONObject {
}
