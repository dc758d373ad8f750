/*
 * Wraps a refresh of one BindingNode in a Runnable so that it can be queued and run later; the
 * owning ComponentTree is also stored.
 */
package com.apptimize;

class AdapterViewRefresher implements Runnable {
    final BindingNode adapterViewNode;
    final ComponentTree owner;


    AdapterViewRefresher(ComponentTree owner, BindingNode adapterViewNode) {
        super();
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
