/*
 * Visitor that appends each Trigger it visits to a list supplied by the caller. All other nodes
 * fall back to DefaultVisitor, and the segment is only stored.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends DefaultVisitor {
    final List variants;
    final Segment segment;

    VariantCollector(Segment segment, List variants) {
        this.segment = segment;
        this.variants = variants;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        // Triggers are added in visit order to the caller's list, and repeats are kept.
        this.variants.add(trigger);
        return true;
    }
}
