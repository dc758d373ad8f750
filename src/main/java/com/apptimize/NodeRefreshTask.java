package com.apptimize;

class NodeRefreshTask implements Runnable {
    final NodeContainer owner;
    final Node node;

    NodeRefreshTask(NodeContainer owner, Node node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.refresh();
    }
}
