/*
 * Handles an activity callback by recording a screen for a popup view event with the component
 * tree's screen tracker and reporting the popup's root view to the tree.
 */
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
        // When the tree accepts the activity, a component is built for the popup, its inner
        // component is recorded and the component is reported with the root; the method returns
        // here when FlowMode.value is 0.
        if (tree.accepts(activity)) {
            Component component = tree.popupComponent(activity, popup, root);
            tree.screenTracker.record(component.getComponent());
            tree.onFragmentViewReady(component, root);
            if (FlowMode.value == 0) {
                return;
            }
        }
        // Reached when the tree rejects the activity or FlowMode.value is not 0; the popup is
        // recorded as a node and the root is reported with a null component.
        tree.screenTracker.record(tree.popupNode(activity, popup));
        tree.onFragmentViewReady(null, root);
    }
}
