/*
 * Holds an ordered list of filter expressions and wires up the visitors used to walk it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class RuleCollection extends CompositeVisitor
{
    List<GenericFilterBase<?, ?>> expressions;

    public RuleCollection(final RuleVisitor trueVisitor)
    {
        // Both visitors are built after the super call because they need this collection; the
        // match visitor chains a list-notify step with the caller's true visitor.
        super(null, null);
        expressions = new ArrayList<GenericFilterBase<?, ?>>();
        boolean bl = GenericFilterBase.state;
        matchVisitor = new CompositeVisitor(new ListNotifyVisitor(this, null), trueVisitor);
        childVisitor = new CompositeVisitor(new ChildVisitor(this), new ListAcceptVisitor(this, null));

        if (Log2.debugFlag != 0)
        {
            GenericFilterBase.state = !bl;
        }
    }

    /**
     * Returns this so calls can be chained; duplicates are kept in insertion order.
     */
    public RuleCollection addExpression(GenericFilterBase<?, ?> f)
    {
        expressions.add(f);
        return this;
    }
}
