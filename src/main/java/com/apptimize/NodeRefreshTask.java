/*
 * Runnable that refreshes its binding node when run; the owning tree is kept as a field.
 */
package com.apptimize;

class NodeRefreshTask implements Runnable {
    final ComponentTree owner;
    final BindingNode node;

    NodeRefreshTask(ComponentTree owner, BindingNode node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
