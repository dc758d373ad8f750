/*
 * Forwards view events to a ComponentTree: an update passes the event and view to updateView, and
 * a removal passes the event to removeEvent. It keeps no state besides the tree. Code in the
 * package builds it through the constructor taking an EmptyHolder, which delegates to the private
 * one.
 */
package com.apptimize;

import android.view.View;

class ViewBindingListener implements ViewEventListener {
    final ComponentTree tree;

    private ViewBindingListener(ComponentTree componentTree) {
        this.tree = componentTree;
    }

    @Override // com.apptimize.ViewEventListener
    public void onViewUpdate(ViewEvent viewEvent, View view) {
        this.tree.updateView(viewEvent, view);
    }

    @Override // com.apptimize.ViewEventListener
    public void onEventRemoved(ViewEvent viewEvent) {
        this.tree.removeEvent(viewEvent);
    }

    ViewBindingListener(ComponentTree componentTree, EmptyHolder access) {
        this(componentTree);
    }
}
