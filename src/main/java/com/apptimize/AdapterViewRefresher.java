package com.apptimize;

class AdapterViewRefresher implements Runnable {
    final AdapterViewNode adapterViewNode;
    final ViewTracker owner;


    AdapterViewRefresher(ViewTracker owner, AdapterViewNode adapterViewNode) {
        super();
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
