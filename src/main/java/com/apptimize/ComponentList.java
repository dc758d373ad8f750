/*
 * A list of component nodes tied to one tree, created already holding its root component as
 * element zero.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ComponentNode> {
    final ComponentTree tree;
    final ComponentNode rootComponent;

    ComponentList(ComponentTree tree, ComponentNode rootComponent) {
        super();
        this.tree = tree;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
