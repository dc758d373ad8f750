/*
 * Filter visitor whose range check is the AND of three other visitors' current values, also
 * exposed through BooleanProvider.
 */
package com.apptimize;

/**
 * Whether the node is live: in the user's bucket range, with its rules holding and its variant included.
 */
class MetricVisitor extends GenericFilterBase<Filter, Boolean> implements BooleanProvider {
    RangeFilter referenceVisitor;
    FilteringVisitor filteringVisitor;
    IncludeVisitor includeVisitor;

    MetricVisitor() {
        super(Filter.class, true);
    }

    @Override
    protected Boolean matchesRange(Filter node) {
        // Evaluation short-circuits: once referenceVisitor is false, the others are not asked. All
        // three fields must be set before use.
        return referenceVisitor.getValue() && filteringVisitor.getValue() && includeVisitor.getValue();
    }

    @Override
    public boolean get() {
        return getValue();
    }
}
