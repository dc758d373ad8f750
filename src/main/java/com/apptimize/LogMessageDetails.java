/*
 * Map payload for a log message: the short text under "message" and the encrypted form under
 * "detail", with the environment held as a field rather than an entry.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A logged message: its short form in the clear, its full form encrypted.
 */
class LogMessageDetails extends HashMap<String, Object> {
    final Environment environment;

    LogMessageDetails(Environment environment, String message, String encrypted) {
        this.environment = environment;
        put("message", message);
        put("detail", encrypted);
    }
}
