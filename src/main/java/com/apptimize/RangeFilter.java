package com.apptimize;

class RangeFilter extends GenericFilterBase<SegmentHolder, Boolean> {
    private AttributeRule rule;

    public RangeFilter() {
        super(SegmentHolder.class, true);
    }

    @Override // com.apptimize.GenericFilterBase
    protected Boolean matchesRange(SegmentHolder holder) {
        int z = FilterFlags.guard;
        boolean enabled = getValue().booleanValue();
        for (SegmentRange range : holder.getSegments().getRanges()) {
            if (enabled && this.rule.resolvedId.intValue() >= range.getStart() && this.rule.resolvedId.intValue() < range.getEnd()) {
                return true;
            }
            if (z != 0) {
                break;
            }
        }
        return false;
    }
}
