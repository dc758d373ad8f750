/*
 * A leaf filter carrying one variant id, read from and written to JSON under the same variantId
 * key, so a round trip keeps it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaf of a targeting that puts the user in one variant.
 */
public class Trigger implements Filter {
    private final long variantId;

    public Trigger(long variantId) {
        this.variantId = variantId;
    }

    public static Trigger fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        // The config is not used; a missing or non-numeric variantId throws JSONException.
        return new Trigger(json.getLong("variantId"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("variantId", variantId);
    }

    public long getVariantId() {
        return variantId;
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        // Dispatches to the visitor's trigger hook; with no children, a trigger is always the end
        // of a walk down the tree.
        return visitor.visitTrigger(this);
    }

    @Override
    public List<Filter> getChildren() {
        return Collections.emptyList();
    }
}
