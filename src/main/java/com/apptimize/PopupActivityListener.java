package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupActivityListener implements ActivityListener {

    final ViewEvent popup;
    final View root;
    final ComponentTree tree;

    PopupActivityListener(ComponentTree tree, ViewEvent popup, View root) {
        this.tree = tree;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (tree.accepts(activity)) {
            tree.primaryService.submit(ComponentTree.access$2300(tree, activity, popup, root).build());
            ComponentTree.access$1600(tree, ComponentTree.access$2300(tree, activity, popup, root), root);
            if (FlowMode.value == 0) {
                return;
            }
        }
        tree.primaryService.submit(ComponentTree.access$2400(tree, activity, popup));
        ComponentTree.access$1600(tree, null, root);
    }
}
