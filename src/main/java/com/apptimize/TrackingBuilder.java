package com.apptimize;

import java.util.Map;

public abstract class TrackingBuilder<T extends TrackingBuilder<T>> extends BaseBuilder<T, TrackingRequest> {
    private String label;
    private EventType target;
    private Map<String, Object> extras;

    public TrackingBuilder(Config config) {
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
        TrackingRequest result = new TrackingRequest(this);
        return result;
    }
}
