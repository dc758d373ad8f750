/*
 * A path element held as a map of attributes. Two nodes are equal when their maps are equal, and
 * compare scores how well a recorded element fits a live one. A path of nodes serializes to a JSON
 * array of attribute objects.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One element of a path of views and components: its attributes (class, index...).
 */
class ComponentNode {
    private final Map<String, Object> attributes;

    ComponentNode(Map<String, Object> attributes) {
        // Copied, so later changes to the caller's map do not alter this node.
        this.attributes = new HashMap<>(attributes);
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Compares this expected node with the actual one: the number of attributes they hold alike,
     * or -1 when an attribute of this node is missing from or differs in the other.
     */
    int compare(ComponentNode actual, ComparisonOptions options) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Attributes that only the actual node has are ignored, so an empty expected node
            // matches anything with a score of 0.
            if (!actual.attributes.containsKey(entry.getKey())
                    || !JsonUtils.jsonEquals(numberValue(entry.getValue()), numberValue(actual.attributes.get(entry.getKey())))) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    static Object numberValue(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : value;
    }

    static JSONArray serializePath(List<ComponentNode> path) {
        JSONArray json = new JSONArray();
        for (ComponentNode node : path) {
            // new JSONObject copies each node's attributes into a fresh object.
            json.put(new JSONObject(node.attributes));
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentNode && attributes.equals(((ComponentNode) o).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
