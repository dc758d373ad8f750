/*
 * Matcher that accepts a trigger whose variant id equals the given id and stores that trigger in
 * the shared AtomicReference, so the caller can read the match afterward.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantIdMatcher extends VariantMatcher {
    final Segment segment;
    final long variantId;
    final AtomicReference found;

    VariantIdMatcher(Segment segment, long variantId, AtomicReference found) {
        this.segment = segment;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean matches(Trigger trigger) {
        // A mismatch leaves found unchanged, so an earlier match stays stored.
        if (trigger.getVariantId() == variantId) {
            found.set(trigger);
            return true;
        }
        return false;
    }
}
