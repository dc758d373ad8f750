/*
 * Walks a list without copying it: each step builds a new instance that shares the list and has
 * the index one further on.
 */
package com.apptimize;

import java.util.List;

/**
 * A list walked one element at a time: the head and the list of the rest (null after the last).
 */
class PreprocessorList<T> {
    private final List<T> items;
    private final int index;

    private PreprocessorList(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    static <T> PreprocessorList<T> of(List<T> items) {
        return items.isEmpty() ? null : new PreprocessorList<T>(items, 0);
    }

    T getDispatcher() {
        return items.get(index);
    }

    PreprocessorList<T> getPreprocessors() {
        // Example: for a list of three, the instance at index 2 gives null here, which marks the
        // end.
        return index + 1 < items.size() ? new PreprocessorList<T>(items, index + 1) : null;
    }
}
