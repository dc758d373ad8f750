/*
 * Registers a fragment with its component tree, then either builds a component for the fragment's
 * root view or reports the fragment as unavailable. A component is built when the tree does not
 * require visibility or when the fragment is recorded as visible; otherwise the tree is told the
 * fragment is unavailable and onFragmentViewReady receives null.
 */
package com.apptimize;

import android.view.View;

class FragmentAttachRunnable implements Runnable {
    final Object fragment;
    final Integer pageAdapterPosition;
    final ComponentTree tree;
    final View root;

    FragmentAttachRunnable(ComponentTree componentTree, Object fragment, View root, Integer pageAdapterPosition) {
        this.tree = componentTree;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.tree.fragmentRegistry.add(this.fragment);
        // A fragment with no visibility entry gives null here, which counts as not visible
        // whenever visibility is required.
        Boolean visible = this.tree.fragmentVisibility.get(this.fragment);
        if (!this.tree.visibilityRequired || visible != null && visible) {
            Component node = this.tree.createComponent(this.fragment, this.root, this.pageAdapterPosition);
            this.tree.onFragmentViewReady(node, this.root);
            if (ActivityTaskRunner.suppressDepth == 0) {
                return;
            }
        }
        this.tree.onFragmentUnavailable(this.fragment, this.pageAdapterPosition);
        this.tree.onFragmentViewReady(null, this.root);
    }
}
