/*
 * Implements every RuleVisitor callback as one that does nothing and returns true. Subclasses
 * override only the node types they act on; every other node gets this default.
 */
package com.apptimize;

public class DefaultVisitor implements RuleVisitor {

    @Override
    public boolean visitSegment(Segment segment) {
        return true;
    }

    @Override
    public boolean visitExperimentRule(ExperimentRule experimentRule) {
        return true;
    }

    @Override
    public boolean visitFilter(BucketFilter filter) {
        return true;
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting targeting) {
        return true;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        return true;
    }

    @Override
    public boolean visitActionItem(ActionItem actionItem) {
        return true;
    }

    @Override
    public boolean visitCondition(Condition node) {
        return true;
    }

    @Override
    public boolean visitVariant(Variant entry) {
        return true;
    }
}
