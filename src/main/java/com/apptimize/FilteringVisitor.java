/*
 * Plugs into GenericFilterBase, so the result for each ExperimentNode is ANDed with the value of
 * the node that encloses it.
 */
package com.apptimize;

/**
 * Whether the node and every node around it have all their primary rules hold for the options.
 */
class FilteringVisitor extends GenericFilterBase<ExperimentNode, Boolean> {
    private final FilterState options;

    FilteringVisitor(FilterState options) {
        super(ExperimentNode.class, true);
        this.options = options;
    }

    @Override
    protected Boolean matchesRange(ExperimentNode node) {
        // Once an enclosing node has failed, inner nodes fail without their rules being evaluated.
        if (!getValue()) return false;
        for (RuleEntry rule : node.getPrimaryRules()) {
            // A rule passes only if evaluate returns Boolean.TRUE; false, null or any other result
            // fails the node.
            if (!Boolean.TRUE.equals(rule.evaluate(options))) return false;
        }
        return true;
    }
}
