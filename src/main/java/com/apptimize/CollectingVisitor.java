/*
 * Visits variants and records a variant's key only when both helper visitors currently report
 * true.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the keys of the variants whose rules hold and that are included.
 */
class CollectingVisitor extends DefaultVisitor {
    IncludeVisitor includeVisitor;
    FilteringVisitor filteringVisitor;
    final Set<String> collectedKeys = new HashSet<String>();

    @Override
    public boolean visitVariant(Variant variant) {
        // Both helper visitors must be set before the first variant is visited; the set keeps each
        // key only once.
        if (filteringVisitor.getValue() && includeVisitor.getValue()) {
            collectedKeys.add(variant.getKey());
        }
        // Returning true keeps the traversal going.
        return true;
    }
}
