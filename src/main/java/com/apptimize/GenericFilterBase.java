/*
 * Keeps a stack of enclosing values. notifyNode pushes the current value and computes a new one
 * for the node, and accept pops back to the value saved on entry. The calls must be paired for
 * each node of type T, in walk order; nodes of other types leave the value alone.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A value worked out for each node of type T while a tree is walked: set on entering the node
 * (notifyNode) and given back to the enclosing node's value on leaving it (accept).
 */
public abstract class GenericFilterBase<T, V> {
    static boolean guard;
    static boolean loopGuard;
    static boolean state;

    private final Class<T> type;
    private final List<V> enclosing = new ArrayList<V>();
    private V value;

    protected GenericFilterBase(Class<T> type, V initial) {
        this.type = type;
        this.value = initial;
    }

    public V getValue() {
        return value;
    }

    protected abstract V matchesRange(T node);

    public void notifyNode(Filter node) {
        if (type.isInstance(node)) {
            enclosing.add(value);
            value = matchesRange(type.cast(node));
        }
    }

    public void accept(Filter node) {
        // The emptiness check makes an unpaired accept do nothing instead of throwing.
        if (type.isInstance(node) && !enclosing.isEmpty()) {
            value = enclosing.remove(enclosing.size() - 1);
        }
    }
}
