package com.apptimize;

import android.view.View;

class FragmentAttachRunnable implements Runnable {
    final Object fragment;
    final Integer pageAdapterPosition;
    final ComponentTree this$0;
    final View root;

    FragmentAttachRunnable(ComponentTree componentTree, Object fragment, View root, Integer pageAdapterPosition) {
        this.this$0 = componentTree;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.this$0.fragmentRegistry.add(this.fragment);
        Boolean visible = this.this$0.fragmentVisibility.get(this.fragment);
        if (!this.this$0.visibilityRequired || visible != null && visible.booleanValue()) {
            Component node = this.this$0.createComponent(this.fragment, this.root, this.pageAdapterPosition);
            this.this$0.onFragmentViewReady(node, this.root);
            if (ActivityTaskRunner.suppressDepth == 0) {
                return;
            }
        }
        this.this$0.onFragmentUnavailable(this.fragment, this.pageAdapterPosition);
        this.this$0.onFragmentViewReady(null, this.root);
    }
}
