package com.apptimize;

import java.util.List;

class VariantCollector extends DefaultVisitor {
    final List variants;
    final Segment segment;

    VariantCollector(Segment segment_, List variantList) {
        this.segment = segment_;
        this.variants = variantList;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        this.variants.add(trigger);
        return true;
    }
}
