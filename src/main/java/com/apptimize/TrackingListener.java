/*
 * A callback interface with two hooks: one for each tracked event with its type and properties,
 * and one for each experiment id enrolled.
 */
package com.apptimize;

import java.util.Map;

/**
 * Told of each event the manager tracks and each experiment it enrolls.
 */
public interface TrackingListener {
    void onEvent(String name, EventType type, Map<String, Object> properties);

    void onEnrolled(long experimentId);
}
