/*
 * An immutable pair of a type string and an untyped target, both set once and read through
 * getters.
 */
package com.apptimize;

/**
 * An event of a view (its type) and what it brings (its target): an enter or exit goal of a visual
 * state, or a popup shown with its root view.
 */
class ViewEvent {
    private final String type;
    private final Object target;

    ViewEvent(String type, Object target) {
        this.type = type;
        this.target = target;
    }

    String getType() {
        return type;
    }

    Object getTarget() {
        return target;
    }
}
