/*
 * Ties one screen part to its root view and binds that view's tree lazily through the tree's
 * BindingContext. Styles reach the views when the binder refreshes, and its state comes from the
 * tree's root state resolved for this part's path element.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound screen part (activity, fragment or popup): its path element and root view, under which its
 * views are bound with the tree's styles for it.
 */
class Component implements ViewSource, StyleTarget {
    final ComponentTree tree;
    private final ComponentNode node;
    /**
     * Held weakly, so a component left in the tree does not keep a closed screen's views alive.
     */
    private final WeakReference<View> root;
    private BindingNode binder;

    Component(ComponentTree tree, ComponentNode node, View root) {
        this.tree = tree;
        this.node = node;
        this.root = new WeakReference<>(root);
    }

    ComponentNode getComponent() {
        return node;
    }

    /** Binds the root view, or brings the bound views up to date. */
    void bind() {
        View view = root.get();
        // Binds at index 0 on the first call while the view is still alive; if the view was
        // already collected, nothing is bound.
        if (binder == null && view != null) {
            binder = tree.context.bind(view, this, 0);
        } else if (binder != null) {
            binder.refresh();
        }
    }

    void unbind() {
        if (binder != null) {
            // The binder is kept, so a later bind refreshes it instead of binding anew.
            binder.dispatchExit();
        }
    }

    @Override
    public void apply(ViewState styles) {
        if (binder != null) {
            // The binder re-reads its state, which getState resolves from the tree's current
            // rootState.
            binder.refreshState();
        }
    }

    @Override
    public ViewState getState() {
        return tree.rootState.resolveFor(node, null);
    }

    @Override
    public List<ComponentNode> getViewPath() {
        return new ComponentList(tree, node);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // An empty object until the root view has been bound.
        return binder == null ? new JSONObject() : binder.toJson();
    }

    @Override
    public void refreshIfNeeded(boolean willReset, Set<ViewSource> target) {
        if (binder != null) {
            binder.refreshIfNeeded(willReset, target);
        }
    }
}
