/*
 * Models one experiment rule: a targeting spec, an action spec, a name, an optional expiry and a
 * list of action items. fromJson builds it from a JSON object and toJson writes it back. The
 * constructor passes the expiry on to the listeners of ActionGroup items. As a Filter node it
 * exposes its actions as children and lets a RuleVisitor handle it through accept. primaryJson and
 * secondaryJson select primary rules against a FilterState and serialize the result.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentRule implements JsonConvertible, ExperimentNode, Filter {

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private TargetingSpec primaryRules;
    private ActionSpec secondaryRules;

    private String name;
    /**
     * Null means no expiry, which is what fromJson produces when the key is missing.
     */
    private Long expiry;
    private List<? extends ActionItem> actions;

    /**
     * The fields are stored as given, and then the expiry, possibly null, is copied onto the
     * listeners inside ActionGroup items.
     */
    public ExperimentRule(TargetingSpec primaryRules, ActionSpec secondaryRules, String name, Long expiry, List<? extends ActionItem> actions) {
        this.primaryRules = primaryRules;
        this.secondaryRules = secondaryRules;
        this.name = name;
        this.expiry = expiry;
        this.actions = actions;
        for (ActionItem item : actions) {
            if (item instanceof ActionGroup) {
                for (ActionListener listener : ((ActionGroup) item).getContent().listeners) {
                    listener.setExpiry(expiry);
                    if (ActionItem.flag != 0) break;
                }
            }
            if (ActionItem.flag != 0) break;
        }
    }

    /**
     * Both specs read from the same JSON object, followed by the name, the expiry and the actions.
     * getJSONObject throws JSONException if an action entry is not an object.
     */
    public static ExperimentRule fromJson(JSONObject experimentRuleJson, ApptimizeConfig config) throws JSONException {

        TargetingSpec primaryRules = TargetingSpec.fromJson(experimentRuleJson, config);
        ActionSpec secondaryRules = ActionSpec.fromJson(experimentRuleJson, config);

        String experimentName = experimentRuleJson.optString(strings[0]);
        // optString returns an empty string for a missing key, so the empty check is what catches
        // an absent name and substitutes a fixed default.
        if (experimentName == null ||
                "".equals(experimentName)) {
            experimentName = strings[2];
        }

        // optLong gives -1 for a missing or non-numeric value, and -1 then becomes null. A stored
        // expiry of exactly -1 therefore also reads as no expiry.
        Long expiry = experimentRuleJson.optLong(strings[4], -1L);

        if (expiry == -1) {
            expiry = null;
        }

        // Actions under two keys are merged into one list, with the first key's entries placed
        // ahead of the second key's.
        List<ActionItem> actions = new ArrayList<ActionItem>();
        addActions(actions, experimentRuleJson, strings[3], config);
        addActions(actions, experimentRuleJson, strings[1], config);

        return new ExperimentRule(primaryRules,
                secondaryRules,
                experimentName,
                expiry,
                actions);
    }

    /**
     * Appends one ActionItem for each object in the array under actionsKey. A missing key or a
     * non-array value adds nothing.
     */
    private static void addActions(List<ActionItem> actions, JSONObject experimentRuleJson, String actionsKey, ApptimizeConfig config) throws JSONException {
        JSONArray actionsJson = experimentRuleJson.optJSONArray(actionsKey);
        if (actionsJson != null) {
            for (int i = 0; i != actionsJson.length(); ++i) {
                actions.add(ActionItem.fromJson(actionsJson.getJSONObject(i), config));
                if (ActionItem.flag != 0) break;
            }
        }
    }

    /**
     * Each spec writes its own keys into the result. The name is written only when it differs from
     * a fixed constant, the expiry only when it is set, and the actions only when there are any.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        primaryRules.writeTo(result);
        secondaryRules.writeTo(result);

        if (!name.equals(strings[6])) {
            result.put(strings[8], name);
        }

        if (expiry != null) {
            result.put(strings[5], expiry.longValue());
        }

        if (!actions.isEmpty()) {
            JSONArray actionsJson = new JSONArray();
            for (ActionItem item : actions) {
                actionsJson.put(item.toJson());
                if (ActionItem.flag != 0) break;
            }
            result.put(strings[7], actionsJson);
        }

        return result;
    }

    @Override
    public List<RuleEntry> getPrimaryRules() { return primaryRules.getRules(); }

    @Override
    public List<RuleEntry> getSecondaryRules() { return secondaryRules.getRules(); }

    public List<? extends ActionItem> getActions() { return actions; }

    public String getName() { return name; }

    @Override
    public Long getExpiry() { return expiry; }

    @Override
    public JSONArray primaryJson(FilterState options) throws JSONException {
        Set<RuleEntry> matching = RuleEntry.filterMatching(getPrimaryRules(), options);
        return RuleEntry.toJsonArrayWithState(matching, options);
    }

    @Override
    public JSONArray secondaryJson(FilterState options) throws JSONException {
        // Like primaryJson, this starts from the primary rules, but it keeps the ones
        // filterNotMatching selects for these options.
        Set<RuleEntry> notMatching = RuleEntry.filterNotMatching(getPrimaryRules(), options);
        return RuleEntry.toJsonArrayWithState(notMatching, options);
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitExperimentRule(this);
    }

    @Override
    public List<Filter> getChildren() {
        // The actions are copied into an unmodifiable list, so callers cannot change this rule's
        // actions through it.
        return Collections.unmodifiableList(new ArrayList<Filter>(getActions()));
    }
}
