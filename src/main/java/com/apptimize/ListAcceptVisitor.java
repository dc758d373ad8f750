/*
 * Visitor that passes each visited node to every filter expression in a RuleCollection by calling
 * accept on it, in the collection's iteration order.
 */
package com.apptimize;

import java.util.Iterator;

class ListAcceptVisitor extends NodeVisitor {
    final RuleCollection collection;


    private ListAcceptVisitor(RuleCollection collection) {
        super();
        this.collection = collection;
    }

    ListAcceptVisitor(RuleCollection collection, EmptyHolder marker) {
        this(collection);
    }

    @Override
    public void visitNode(Filter node) {
        // The flag is read once before the loop; if it is true, only the first expression sees the
        // node.
        boolean guard = GenericFilterBase.guard;
        Iterator<GenericFilterBase<?, ?>> iterator = this.collection.expressions.iterator();
        while(iterator.hasNext()) {
            iterator.next().accept(node);
            if(!guard) {
                continue;
            }

            return;
        }
    }
}
