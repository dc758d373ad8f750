/*
 * Runs two visitors over the same experiment node and combines their answers, so a node passes
 * only when both accept it. Every visit method ends in apply, some behind a hook (isApplicable,
 * isEligible, evaluate) that can reject the node before either visitor sees it. Here the hooks
 * accept everything, so each visit reduces to apply.
 */
package com.apptimize;

/**
 * Visits a node with a match visitor and then with a child visitor; the hooks decide whether a node is
 * visited at all.
 */
public class CompositeVisitor implements RuleVisitor {
    RuleVisitor matchVisitor;
    RuleVisitor childVisitor;

    public CompositeVisitor(RuleVisitor matchVisitor, RuleVisitor childVisitor) {
        this.matchVisitor = matchVisitor;
        this.childVisitor = childVisitor;
    }

    /**
     * Both visitors always run. matched is computed first and the child visitor is asked before
     * the &&, so childVisitor sees the node even when matchVisitor rejected it. For example, match
     * false and child true gives false.
     */
    private boolean apply(Filter node) {
        boolean matched = node.accept(matchVisitor);
        return node.accept(childVisitor) && matched;
    }

    public boolean evaluate(BucketFilter filter) {
        return apply(filter);
    }

    public boolean isApplicable(ExperimentRule rule) {
        return true;
    }

    public boolean isEligible(ExperimentTargeting targeting) {
        return true;
    }

    @Override
    public boolean visitSegment(Segment segment) {
        return apply(segment);
    }

    @Override
    public boolean visitExperimentRule(ExperimentRule rule) {
        // A false hook short-circuits the &&, so neither visitor sees the rule.
        return isApplicable(rule) && apply(rule);
    }

    @Override
    public boolean visitFilter(BucketFilter filter) {
        return evaluate(filter);
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting targeting) {
        return isEligible(targeting) && apply(targeting);
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        return apply(trigger);
    }

    @Override
    public boolean visitActionItem(ActionItem action) {
        return apply(action);
    }

    @Override
    public boolean visitCondition(Condition condition) {
        return apply(condition);
    }

    @Override
    public boolean visitVariant(Variant variant) {
        return apply(variant);
    }
}
