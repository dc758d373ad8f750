/*
 * Appends the target of every condition the visitor reaches to the caller's list, in visit order
 * and with duplicates kept.
 */
package com.apptimize;

import java.util.List;

class TargetCollector extends DefaultVisitor {
    final Segment segment;
    final List<Target> targets;

    TargetCollector(Segment segment, List<Target> targets) {
        this.segment = segment;
        this.targets = targets;
    }

    @Override
    public boolean visitCondition(Condition condition) {
        targets.add(condition.getTarget());
        return true;
    }
}
