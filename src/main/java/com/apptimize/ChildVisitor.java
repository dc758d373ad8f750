package com.apptimize;

public class ChildVisitor extends NodeVisitor
{
    private final FilterVisitor visitor;

    public ChildVisitor(FilterVisitor visitor)
    {
        this.visitor = visitor;
    }

    @Override
    public void visitNode(Filter filter)
    {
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
