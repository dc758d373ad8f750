/*
 * Holds one process-wide id, drawn lazily as a random UUID on first read. set replaces it, and
 * setting null makes the next get draw a fresh one. Both methods lock on the class.
 */
package com.apptimize;

import java.util.UUID;

/**
 * The id under which this device stands in the stored device lists. The library sets it to the device id at
 * setup; until then it is an id drawn for this run.
 */
class DeploymentID {
    private static String id;

    static synchronized String get() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    static synchronized void set(String deviceId) {
        id = deviceId;
    }
}
