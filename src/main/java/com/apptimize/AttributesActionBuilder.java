/*
 * Gathers a name and attribute pairs through chained setters that return self(), then hands the
 * whole builder to AttributesRequest.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for builders of an AttributesRequest: a name and its attributes.
 */
public abstract class AttributesActionBuilder<T extends AttributesActionBuilder<T>> extends BaseBuilder<T, AttributesRequest> {
    String name;
    /**
     * Putting the same key twice keeps the last value.
     */
    final Map<String, Object> attributes = new HashMap<String, Object>();

    public AttributesActionBuilder(PayloadType type) {
        super(type);
    }

    public T setAttributeName(String name) {
        this.name = name;
        return self();
    }

    public T putAttribute(String key, Object value) {
        attributes.put(key, value);
        return self();
    }

    @Override
    public AttributesRequest build() {
        // The request reads this builder's fields; name stays null if it was never set.
        return new AttributesRequest(this);
    }
}
