/*
 * A single callback that receives the options object after each change.
 */
package com.apptimize;

// Told when the library's options change
public interface UpdateListener {
    void onUpdate(ApptimizeOptions options);
}
