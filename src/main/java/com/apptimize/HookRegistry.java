/*
 * Holds per-event tag sets behind the instance lock, a listener list that can be added to while it
 * is being iterated, and a process-wide map of hooked setters. getTagResolver and getEventTags
 * return the tag map itself, so changes made through them show up here.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tags that hooked events carry and the listeners of hook results.
 */
class HookRegistry {
    private final Map<String, Set<String>> eventTags = new HashMap<String, Set<String>>();
    private final List<HookResultsListener> listeners = new CopyOnWriteArrayList<HookResultsListener>();

    /** The setters hooked for view properties, by property. */
    static final Map<Object, Method> hookedSetters = new java.util.concurrent.ConcurrentHashMap<Object, Method>();

    static void register(Object property, Method setter) {
        // A later registration for the same property replaces the earlier setter. The concurrent
        // map rejects null properties and null setters.
        hookedSetters.put(property, setter);
    }

    void addListener(HookResultsListener listener) {
        listeners.add(listener);
    }

    synchronized Map<String, Set<String>> getEventTags() {
        return eventTags;
    }

    Object getUseCase() {
        return this;
    }

    Object getTagResolver() {
        return eventTags;
    }
}
