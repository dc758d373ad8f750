/*
 * Keeps a set of feature names under the instance lock, and reset takes that lock before clearing
 * the set.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * The features the server has switched on for this app; cleared when the server says so.
 */
public class FeatureSet {
    private final Set<String> features = new HashSet<String>();

    public synchronized void reset() {
        features.clear();
    }
}
