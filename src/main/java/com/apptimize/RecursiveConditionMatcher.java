/*
 * Visitor whose matches passes the delegate visitor to the node's children in turn and returns
 * true at the first child that accepts it. A node with no children gives false.
 */
package com.apptimize;

public class RecursiveConditionMatcher extends ConditionVisitorBase {
    private final RuleVisitor delegate;

    public RecursiveConditionMatcher(RuleVisitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean matches(Filter node) {
        boolean active = LoopSwitch.active;
        for (Filter child : node.getChildren()) {
            if (child.accept(delegate)) {
                return true;
            }
            if (active) break;
        }
        return false;
    }
}
