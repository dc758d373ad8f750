/*
 * Visitor that passes each visited node to every filter expression in a RuleCollection through
 * notifyNode, in the collection's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class ListNotifyVisitor extends NodeVisitor {
    final RuleCollection collection;


    private ListNotifyVisitor(RuleCollection collection) {
        super();
        this.collection = collection;
    }

    ListNotifyVisitor(RuleCollection collection, EmptyHolder marker) {
        this(collection);
    }

    @Override
    public void visitNode(Filter node) {
        // The flag is read once before the loop; if it is true, only the first expression is
        // notified.
        boolean guard = GenericFilterBase.guard;
        Iterator<GenericFilterBase<?, ?>> iterator = this.collection.expressions.iterator();
        while(iterator.hasNext()) {
            iterator.next().notifyNode(node);
            if(!guard) {
                continue;
            }

            return;
        }
    }
}
