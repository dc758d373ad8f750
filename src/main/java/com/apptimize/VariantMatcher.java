/*
 * Subclasses supply only the trigger test.
 */
package com.apptimize;

/**
 * Holds for the triggers that it matches and for no other node.
 */
abstract class VariantMatcher extends ConditionVisitorBase {
    public abstract boolean matches(Trigger trigger);

    /**
     * Java picks overloads at compile time, so a Trigger passed with the static type Filter lands
     * here and gets false; triggers reach matches(Trigger) through accept and visitTrigger.
     */
    @Override
    public boolean matches(Filter node) {
        return false;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        return matches(trigger);
    }
}
