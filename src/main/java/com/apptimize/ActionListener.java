/*
 * Gives a listener an expiry, null until setExpiry is called, and a target that is the listener
 * itself unless a subclass overrides getTarget.
 */
package com.apptimize;

/**
 * A listener that a rule's action runs, until its expiry.
 */
public abstract class ActionListener {
    private Long expiry;

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    /** What the view observer is told of when a visual state runs this action. */
    public Object getTarget() {
        return this;
    }

    public Long getExpiry() {
        return expiry;
    }
}
