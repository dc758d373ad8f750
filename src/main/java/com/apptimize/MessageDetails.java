/*
 * Map payload holding a message text under "message", with the environment kept as a field rather
 * than an entry.
 */
package com.apptimize;

import java.util.HashMap;

class MessageDetails extends HashMap<String, Object> {
    final Environment environment;

    MessageDetails(Environment environment, String message) {
        this.environment = environment;
        put("message", message);
    }
}
