package com.apptimize;

/**
 * Visitor over a hierarchy of rule objects, letting a tree of rules be walked polymorphically.
 * Each visited type has its own visit method.
 */
public interface RuleVisitor
{
    public boolean visitSegment(Segment segment);
    public boolean visitExperimentRule(ExperimentRule rule);
    public boolean visitFilter(BucketFilter bucketFilter);
    public boolean visitExperimentTargeting(ExperimentTargeting targeting);
    public boolean visitTrigger(Trigger trigger);
    public boolean visitActionItem(ActionItem action);
    public boolean visitCondition(Condition condition);
    public boolean visitVariant(Variant variant);

}
