/*
 * Builds a component path element from a class plus an optional keyed integer attribute.
 */
package com.apptimize;

class ComponentFactory {
    /** The path element of an instance of the class, with the extra attribute when it has a value. */
    static ComponentNode create(Class<?> cls, String extraKey, Integer extraValue) {
        return new ComponentNode(new ViewAttributeMap(cls, extraValue, extraKey));
    }
}
