/*
 * Registers an AssignmentHandler on each hooked assignment method through EventGate, and holds the
 * per-object variant map and the listener list.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the variant that each object returned by a hooked assignment method was made for.
 */
class VariantTracker {
    /**
     * Weak keys let tracked objects be garbage-collected once the app drops them, and the
     * synchronized wrapper allows access from any thread.
     */
    final Map<Object, Integer> assignedVariants = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
    /**
     * Copy-on-write lets the list be iterated while listeners are being added.
     */
    final List<VariantListener> listeners = new CopyOnWriteArrayList<>();

    void track(Method assignmentMethod) {
        EventGate.addListenerIfAbsentEnabled(assignmentMethod, new AssignmentHandler(this));
    }

    void addListener(VariantListener listener) {
        listeners.add(listener);
    }
}
