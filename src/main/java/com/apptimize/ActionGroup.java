/*
 * Pairs the JSON that ActionItem keeps with a list of listeners, and getContent returns the group
 * itself rather than a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An action whose content is a group of listeners that share the rule's expiry.
 */
public class ActionGroup extends ActionItem {
    final List<ActionListener> listeners = new ArrayList<ActionListener>();

    protected ActionGroup(JSONObject json) {
        super(json);
    }

    public ActionGroup getContent() {
        return this;
    }
}
