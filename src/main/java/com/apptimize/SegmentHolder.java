/*
 * Lets code read a node's bucket ranges without knowing the node's type.
 */
package com.apptimize;

/**
 * A node that holds the bucket ranges it applies to.
 */
public interface SegmentHolder {
    Segments getSegments();
}
