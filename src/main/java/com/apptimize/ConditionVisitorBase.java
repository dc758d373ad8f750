package com.apptimize;

public abstract class ConditionVisitorBase implements RuleVisitor {

    public abstract boolean matches(RuleSource node);

    @Override
    public boolean visitSegment(Segment node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitExperimentRule(ExperimentRule node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitFilter(Filter2 node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitTrigger(Trigger node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitActionItem(ActionItem node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitValueRule(ValueRule node) {
        return matches((RuleSource) node);
    }

    @Override
    public boolean visitEntryListNode(EntryListNode node) {
        return matches((RuleSource) node);
    }
}
