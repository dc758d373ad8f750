/*
 * Tests whether the rule's resolved id falls inside any of a holder's segment ranges, each
 * half-open with start included and end excluded, so id 10 matches 10..15 but not 5..10. The value
 * true passed to the base class gates matching, and when getValue is false no range can match. A
 * nonzero FilterFlags.guard stops after the first range.
 */
package com.apptimize;

class RangeFilter extends GenericFilterBase<SegmentHolder, Boolean> {
    private final AttributeRule rule;

    public RangeFilter(AttributeRule rule) {
        super(SegmentHolder.class, true);
        this.rule = rule;
    }

    @Override // com.apptimize.GenericFilterBase
    protected Boolean matchesRange(SegmentHolder holder) {
        int z = FilterFlags.guard;
        boolean enabled = getValue();
        for (SegmentRange range : holder.getSegments().getEntries()) {
            if (enabled && AttributeRule.resolvedIdOf(this.rule) >= range.getStart() && AttributeRule.resolvedIdOf(this.rule) < range.getEnd()) {
                return true;
            }
            if (z != 0) {
                break;
            }
        }
        return false;
    }
}
