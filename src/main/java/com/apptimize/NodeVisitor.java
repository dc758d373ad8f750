/*
 * Base visitor that routes every typed visit callback (segment, experiment rule, bucket filter,
 * targeting, trigger, action item, condition and variant) into the one abstract visitNode, so a
 * subclass handles all node kinds in a single method. Each callback returns true after that call.
 */
package com.apptimize;

public abstract class NodeVisitor implements RuleVisitor {
    public static int depth;

    @Override
    public boolean visitSegment(Segment segment) {
        this.visitNode(segment);
        return true;
    }

    /**
     * Every node kind arrives here typed as Filter, so each visited type must be a Filter.
     */
    public abstract void visitNode(Filter node);

    @Override
    public boolean visitExperimentRule(ExperimentRule rule) {
        this.visitNode(rule);
        return true;
    }

    @Override
    public boolean visitFilter(BucketFilter filter) {
        this.visitNode(filter);
        return true;
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting targeting) {
        this.visitNode(targeting);
        return true;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        this.visitNode(trigger);
        return true;
    }

    @Override
    public boolean visitActionItem(ActionItem item) {
        this.visitNode(item);
        return true;
    }

    @Override
    public boolean visitCondition(Condition condition) {
        this.visitNode(condition);
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant) {
        this.visitNode(variant);
        return true;
    }
}
