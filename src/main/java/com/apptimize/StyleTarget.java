/*
 * One method that receives a ViewState to apply.
 */
package com.apptimize;

/**
 * A bound component that takes the tree's styles.
 */
interface StyleTarget {
    void apply(ViewState styles);
}
