/*
 * Starts true, and turns false for a variant that has no flags or that sits inside an enclosing
 * variant that failed.
 */
package com.apptimize;

/**
 * Whether a variant carries flags.
 */
class FlagIncludeVisitor extends GenericFilterBase<Variant, Boolean> {
    FlagIncludeVisitor() {
        super(Variant.class, true);
    }

    @Override
    protected Boolean matchesRange(Variant variant) {
        return getValue() && !variant.getFlags().isEmpty();
    }
}
