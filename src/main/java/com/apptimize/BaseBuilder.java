/*
 * Generic fluent builder base in which T is the concrete builder and E is the request body that
 * build produces. Every setter stores its argument and returns self(), so a chain like
 * setName(...).setTimeout(...) keeps the subclass type and can still reach subclass setters. The
 * PayloadType is fixed at construction. The other fields stay null or 0 until set, and the params
 * map is kept by reference rather than copied.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends RequestBody> implements Serializable {
    private static final long serialVersionUID = 0L;

    private final PayloadType config;
    private String name;
    private long startTime;
    private long endTime;
    private long minTime;
    private long maxTime;
    private long timeout;
    private Map<String, Object> params;

    public BaseBuilder(PayloadType config) {
        this.config = config;
    }

    /**
     * Subclasses return this, and every setter's return value comes from here.
     */
    protected abstract T self();

    public PayloadType getConfig() {
        return config;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setMinTime(long minTime) {
        this.minTime = minTime;
        return self();
    }

    public T setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        return self();
    }

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public abstract E build();

    public long getMinTime(){
        return minTime;
    }

    public long getMaxTime(){
        return maxTime;
    }
}
