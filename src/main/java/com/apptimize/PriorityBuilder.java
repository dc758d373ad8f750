/*
 * Self-typed builder that adds an int priority, 0 unless set, to the BaseBuilder fields and builds
 * a PriorityRequest from itself.
 */
package com.apptimize;

public abstract class PriorityBuilder<T extends PriorityBuilder<T>> extends BaseBuilder<T, PriorityRequest> {
    int priority;

    public PriorityBuilder(PayloadType type) {
        super(type);
    }

    public T setPriority(int priority) {
        this.priority = priority;
        return self();
    }

    @Override
    public PriorityRequest build() {
        return new PriorityRequest(this);
    }
}
