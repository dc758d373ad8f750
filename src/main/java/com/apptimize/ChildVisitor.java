/*
 * Node visitor that passes each child of a filter to the wrapped rule visitor, in child order.
 */
package com.apptimize;

public class ChildVisitor extends NodeVisitor
{
    private final RuleVisitor visitor;

    public ChildVisitor(RuleVisitor visitor)
    {
        this.visitor = visitor;
    }

    @Override
    public void visitNode(Filter filter)
    {
        // If GenericFilterBase.loopGuard is set when the visit starts, only the first child is
        // visited.
        boolean guard = GenericFilterBase.loopGuard;
        for (Filter child :filter.getChildren())
        {
            child.accept(visitor);
            if (guard)
            {
                break;
            }
        }
    }
}
