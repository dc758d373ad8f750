/*
 * Abstract RuleVisitor that routes every visit method into the single abstract matches, so a
 * subclass decides the result for all node kinds in one place. Each visit passes its node on as a
 * Filter and returns what matches returns, so a subclass needing per-kind behaviour must test the
 * node's type itself.
 */
package com.apptimize;

public abstract class ConditionVisitorBase implements RuleVisitor {

    public abstract boolean matches(Filter node);

    @Override
    public boolean visitSegment(Segment node) {
        return matches(node);
    }

    @Override
    public boolean visitExperimentRule(ExperimentRule node) {
        return matches(node);
    }

    @Override
    public boolean visitFilter(BucketFilter node) {
        return matches(node);
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting node) {
        return matches(node);
    }

    @Override
    public boolean visitTrigger(Trigger node) {
        return matches(node);
    }

    @Override
    public boolean visitActionItem(ActionItem node) {
        return matches(node);
    }

    @Override
    public boolean visitCondition(Condition node) {
        return matches(node);
    }

    @Override
    public boolean visitVariant(Variant node) {
        return matches(node);
    }
}
