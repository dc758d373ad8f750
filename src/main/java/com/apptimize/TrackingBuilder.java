/*
 * Self-typed builder that adds a label, an EventType target and an extras map to the BaseBuilder
 * fields. The map is kept by reference, separate from BaseBuilder's params, and build passes the
 * builder to TrackingRequest.
 */
package com.apptimize;

import java.util.Map;

public abstract class TrackingBuilder<T extends TrackingBuilder<T>> extends BaseBuilder<T, TrackingRequest> {
    String label;
    EventType target;
    Map<String, Object> extras;

    public TrackingBuilder(PayloadType config) {
        super(config);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public T setTarget(EventType target) {
        this.target = target;
        return self();
    }

    public T setExtras(Map<String, Object> extras) {
        this.extras = extras;
        return self();
    }

    @Override
    public TrackingRequest build() {
        return new TrackingRequest(this);
    }
}
