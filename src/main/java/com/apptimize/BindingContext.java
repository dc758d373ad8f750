/*
 * Shared by every view binder of one tree. bind creates a ViewBinder for a view, registers it
 * under that view and refreshes it, and nodeFor finds the binder again when hooks report on the
 * view.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the view binders of a tree share: the property resolver, the runner of UI work, the observer of
 * actions and events, and the binder of each bound view.
 */
class BindingContext {
    static boolean flag;

    private final ValueResolver resolver;
    private final ActivityTaskRunner runner;
    private final ViewObserver observer;
    /**
     * Keys are weak references to the views, and the wrapper serializes every put and lookup.
     */
    private final Map<View, BindingNode> nodes = Collections.synchronizedMap(new WeakHashMap<View, BindingNode>());

    BindingContext(ValueResolver resolver, ActivityTaskRunner runner, ViewObserver observer) {
        this.resolver = resolver;
        this.runner = runner;
        this.observer = observer;
    }

    ValueResolver attributeReader() {
        return resolver;
    }

    ActivityTaskRunner scheduler() {
        return runner;
    }

    ViewObserver observer() {
        return observer;
    }

    /** View stubs stand in for views not yet inflated and are never drawn. */
    boolean shouldTrack(View child) {
        return !(child instanceof ViewStub);
    }

    BindingNode createChild(View child, ViewBinder parent, int index) {
        // The child's position is boxed and passed on together with its parent as the source.
        return bind(child, parent, index);
    }

    /** Binds the view below the source and brings it to its state. */
    BindingNode bind(View view, ViewSource source, Integer index) {
        ViewBinder node = new ViewBinder(view, source, index, this);
        // The node is registered before refresh, so nodeFor already finds it for any callback made
        // while it refreshes.
        nodes.put(view, node);
        node.refresh();
        return node;
    }

    BindingNode nodeFor(View view) {
        return nodes.get(view);
    }
}
