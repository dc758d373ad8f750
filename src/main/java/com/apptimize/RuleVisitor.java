package com.apptimize;

/**
 * Visitor over a hierarchy of rule objects, letting a tree of rules be walked polymorphically.
 * Each visited type has its own overload of visit.
 */
public interface RuleVisitor
{
    public boolean visit(RuleGroup rule);

    public boolean visit(Segment segment);
    public boolean visit(ExperimentRule rule);
    public boolean visit(Trigger trigger);
    public boolean visit(ExperimentTargeting segment);
    public boolean visit(Experiment experiment);
    public boolean visit(ActionItem action);
    public boolean visit(Filter2 filter2);

}
