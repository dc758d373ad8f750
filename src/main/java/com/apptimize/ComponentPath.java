/*
 * List of component nodes that always starts with the root component, which the constructor adds,
 * and keeps the tree and root as fields.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentPath extends ArrayList<ComponentNode> {
    final ComponentTree tree;
    final ComponentNode rootComponent;

    ComponentPath(ComponentTree tree, ComponentNode rootComponent) {
        this.tree = tree;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }

}
