/*
 * Single-method callback: observe receives one target object per call.
 */
package com.apptimize;

/**
 * Told of the targets of the actions and events that a view's visual state brings.
 */
interface ViewObserver {
    void observe(Object target);
}
