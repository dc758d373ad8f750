/*
 * Wraps one rule action's JSON and takes part in rule walks as a leaf Filter. It has no children,
 * and accept hands the item to RuleVisitor.visitActionItem, returning that call's result.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of a rule, kept as the JSON it was read from.
 */
public class ActionItem implements Filter {
    static int guard;
    static int flag;

    private final JSONObject json;

    protected ActionItem(JSONObject json) {
        this.json = json;
    }

    public static ActionItem fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        // Reparses the text form so the item holds its own JSONObject, which later changes to the
        // caller's object do not reach.
        return new ActionItem(new JSONObject(json.toString()));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json.toString());
    }

    /** The parts that are given, in order, as one key. */
    static String buildKey(String prefix, String scope, String name) {
        StringBuilder key = new StringBuilder();
        // Null parts are skipped with no separator, so ("a", null, "c") gives "ac" and three nulls
        // give an empty key.
        for (String part : new String[]{prefix, scope, name}) {
            if (part != null) {
                key.append(part);
            }
        }
        return key.toString();
    }

    static String describe(String name) {
        // A null name becomes the text "null" instead of throwing.
        return String.valueOf(name);
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitActionItem(this);
    }

    @Override
    public List<Filter> getChildren() {
        return Collections.emptyList();
    }
}
