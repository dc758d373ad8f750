/*
 * An immutable pair of ints set once in the constructor. Nothing checks that start is below end.
 */
package com.apptimize;

/**
 * A range of bucket ids, start included, end excluded.
 */
public class SegmentRange {
    private final int start;
    private final int end;

    public SegmentRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
