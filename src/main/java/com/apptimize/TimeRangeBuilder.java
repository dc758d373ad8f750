package com.apptimize;

/**
 * Base for builders that carry a time range and no other data.
 */
public abstract class TimeRangeBuilder<T extends TimeRangeBuilder<T>> extends BaseBuilder<T, TimeRangeRequest> {
    long fromTime;
    long toTime;

    public TimeRangeBuilder(PayloadType config) {
        super(config);
    }

    public T setFromTime(long fromTime) {
        this.fromTime = fromTime;
        return self();
    }

    public T setToTime(long toTime) {
        this.toTime = toTime;
        return self();
    }

    @Override
    public TimeRangeRequest build() {
        return new TimeRangeRequest(this);
    }
}
