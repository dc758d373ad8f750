/*
 * Collects name-to-method bindings for an owner, then build registers them with a Config under an
 * id made from the owner's class and the bound methods. sync and record report checksums and calls
 * through the tracker's session, so they need build to have run first. declaredMethod looks a
 * method up by name, falling back to a ranked match on parameter types.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Binds a store's methods under names, so that the calls that change it in one process are replayed in the
 * others. build() registers the store with the tracker as a participant and gives the Uploader that sends the
 * calls and checksums through the tracker's session.
 */
class ReflectiveBinder implements Uploader {
    final Object owner;
    private String participantId;
    /**
     * Binding a name again replaces the earlier method.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private Config tracker;

    ReflectiveBinder(Object owner) {
        this.owner = owner;
    }

    ReflectiveBinder bind(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    Uploader build(Config tracker) {
        this.tracker = tracker;
        // the same in every process, and apart for each binder of one store
        TreeSet<String> bound = new TreeSet<String>();
        for (Method m : methods.values()) {
            // Method.toString includes the declaring class, return type and parameter types, and
            // the TreeSet sorts the strings, so the id does not depend on HashMap order.
            bound.add(m.toString());
        }
        // Example: a TreeSet holding "a" and "b" prints as "[a, b]", so the id is the class name
        // followed directly by that bracketed list.
        participantId = owner.getClass().getName() + bound;
        tracker.register(participantId, owner, methods);
        return this;
    }

    @Override
    public void sync(long checksum) {
        // A sync carries no method name and no arguments, only the checksum.
        tracker.getSession().reportStat(participantId, null, checksum, new Object[0]);
    }

    @Override
    public void record(String method, long checksum, Object... args) {
        tracker.getSession().reportEvent(participantId, method, checksum, args);
    }

    /**
     * The declared method of the given name and parameter types; where none has that name, the one declared
     * method with those parameter types (where several have them, the one that applies an event as a bound method
     * does: an instance method returning nothing, under the store's lock; then by name).
     */
    static Method declaredMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            // An exact match on name and parameter types wins; the fallback runs only when that
            // lookup fails.
            return type.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            List<Method> found = new ArrayList<Method>();
            for (Method m : type.getDeclaredMethods()) {
                // Synthetic methods are left out, and the parameter types must match exactly and
                // in order.
                if (!m.isSynthetic() && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
                    found.add(m);
                }
            }
            if (found.isEmpty()) {
                // With no candidate, the original exception is rethrown, naming the method asked
                // for.
                throw e;
            }
            Collections.sort(found, new Comparator<Method>() {
                @Override
                public int compare(Method a, Method b) {
                    // A lower rank sorts first, and ties go to the alphabetically first name.
                    int order = rank(a) - rank(b);
                    return order != 0 ? order : a.getName().compareTo(b.getName());
                }
            });
            return found.get(0);
        }
    }

    private static int rank(Method m) {
        int modifiers = m.getModifiers();
        // A static method adds 4, a non-void return adds 2 and an unsynchronized method adds 1, so
        // a synchronized void instance method ranks 0. Example: a synchronized static void method
        // ranks 4, so an unsynchronized void instance method, ranking 1, is picked before it.
        return (Modifier.isStatic(modifiers) ? 4 : 0) + (m.getReturnType() != void.class ? 2 : 0)
                + (Modifier.isSynchronized(modifiers) ? 0 : 1);
    }
}
