/*
 * EitherFilter that pairs the given visitor with a matcher that recurses into children.
 */
package com.apptimize;

public class RecursiveConditionSet extends EitherFilter {
    public RecursiveConditionSet(RuleVisitor delegate) {
        super(delegate, null);
        // Assigned after super because Java forbids passing this into the super call, and the
        // matcher needs this set as its delegate.
        second = new RecursiveConditionMatcher(this);
    }
}
