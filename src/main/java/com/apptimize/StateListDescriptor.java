/*
 * Pairs a view's original drawable with a StateListDrawable and a list of excluded state sets.
 * States are read by index directly from the StateListDrawable.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state-list drawable as a property value: its states with their drawables, and the state sets
 * marked excluded, which carry no drawable.
 */
class StateListDescriptor implements ViewValue {
    final Drawable original;
    final StateListDrawable drawable;
    final List<int[]> excludedStates;

    StateListDescriptor(Drawable original, StateListDrawable drawable, List<int[]> excludedStates) {
        this.original = original;
        this.drawable = drawable;
        this.excludedStates = excludedStates;
    }

    int getStateCount() {
        // Valid indexes for getStateSet and getDrawable run from 0 to this count minus one.
        return drawable.getStateCount();
    }

    int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
