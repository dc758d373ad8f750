/*
 * Keeps its owner, name and object in final fields beside the map entry, so later puts or removes
 * leave those fields at their constructor values.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A HashMap&lt;String, Object&gt; created holding a single entry.
 */
class SingleEntryMap extends HashMap<String, Object> {
    final String name;
    final Object obj;
    final ExperimentManager owner;

    SingleEntryMap(ExperimentManager owner, String name, Object obj) {
        super();
        this.owner = owner;
        this.name = name;
        this.obj = obj;
        put(name, obj);
    }
}
