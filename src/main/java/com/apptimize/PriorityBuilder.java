package com.apptimize;

public abstract class PriorityBuilder<T extends PriorityBuilder<T>> extends BaseBuilder<T, PriorityRequest> {
    int priority;

    public PriorityBuilder(PayloadType config) {
        super(config);
    }

    public T setPriority(int priority) {
        this.priority = priority;
        return self();
    }

    @Override
    public PriorityRequest build() {
        PriorityRequest result = new PriorityRequest(this);
        return result;
    }
}
