/*
 * A nested trigger is included only if every trigger that encloses it was included too.
 */
package com.apptimize;

import java.util.Set;

/**
 * Whether a trigger's variant is included: all are when no variant is forced, else only the forced ones.
 */
class IncludeVisitor extends GenericFilterBase<Trigger, Boolean> {
    private final Set<Long> forced;

    IncludeVisitor(Set<Long> forced) {
        super(Trigger.class, true);
        this.forced = forced;
    }

    @Override
    protected Boolean matchesRange(Trigger trigger) {
        // With forced {5}, a trigger for variant 5 passes and a trigger for variant 7 does not; an
        // empty set lets every trigger through.
        return getValue() && (forced.isEmpty() || forced.contains(trigger.getVariantId()));
    }
}
