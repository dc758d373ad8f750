/*
 * Parses, holds and writes back one segment definition in JSON. fromJson checks the version, name
 * and keys, hands the targeting spec, the action spec and each child list to those types' own
 * fromJson, and builds an immutable Segment; toJson writes the same parts back. Traversal uses
 * visitors: accept passes the segment to visitSegment, and each collect or find method wraps a
 * collector or matcher around a local list or reference, runs it through accept, and returns what
 * was gathered. getChildren joins the four child lists into one read-only list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Segment extends BaseExperiment implements ExperimentNode, Filter {
    private final int version;
    private final String name;
    private final int priority;
    /**
     * Both key lists, like the four child lists, hold read-only copies made in the constructor;
     * for a Segment built by fromJson, keys is never empty.
     */
    private final List<String> optionalKeys;
    private final List<String> keys;
    private final TargetingSpec targeting;
    /**
     * Read by ActionSpec.fromJson from the top-level object and the source of getSecondaryRules;
     * targeting plays the same role for getPrimaryRules.
     */
    private final ActionSpec rules;
    private final List<BucketFilter> actions;
    private final List<ExperimentRule> events;
    private final List<Condition> conditions;
    private final List<Variant> variants;
    /**
     * Filled once by the static initializer with 22 entries; fromJson reads slots 0 to 12 as JSON
     * keys and exception messages, and toJson reads slots 13 to 21 as JSON keys.
     */
    private static final String[] strings;

    private Segment(int version, String name, int priority, List<String> optionalKeys, List<String> keys, TargetingSpec targeting, ActionSpec rules, List<BucketFilter> actions, List<ExperimentRule> events, List<Condition> conditions, List<Variant> variants) {
        super();
        this.version = version;
        this.name = name;
        this.priority = priority;
        // Each list is copied before it is wrapped, so later changes to the caller's list do not
        // reach the segment, and the getters return views that throw on modification; a null list
        // argument fails here with an exception.
        this.optionalKeys = Collections.unmodifiableList(new ArrayList<>(optionalKeys));
        this.keys = Collections.unmodifiableList(new ArrayList<>(keys));
        this.targeting = targeting;
        this.rules = rules;
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
    }

    /**
     * Required fields are the version, name, priority and key array; the other arrays may be
     * absent. Every failure, including a JSONException for a missing or mistyped field and an
     * EvaluationException from a rule check, leaves through the catch unchanged.
     */
    public static Segment fromJson(JSONObject json, ApptimizeConfig config) {
        try {
            // Read once; when it is nonzero, each list loop below stops after adding at most one
            // element, and when it is zero every element is read.
            int guard = ActionItem.guard;
            int version = json.getInt(Segment.strings[0]);
            // Only format version 4 is accepted; for example, a version of 3 throws before any
            // other field is read.
            if(version != 4) {
                throw new EvaluationException(Segment.strings[10]);
            }
            else {
                String name = json.getString(Segment.strings[9]);
                // A null or empty name is rejected with the message in slot 8, after the version
                // check has passed.
                if(name != null && !"".equals(name)) {
                    int priority = json.getInt(Segment.strings[7]);
                    List optionalKeys = new ArrayList();
                    // optJSONArray returns null when the key is absent, so this list may stay
                    // empty, whereas getJSONArray below throws when the key array is missing.
                    JSONArray optionalArray = json.optJSONArray(Segment.strings[4]);
                    optional: {
                        if(optionalArray != null) {
                            int index = 0;
                            do {
                                if(index == optionalArray.length()) {
                                    break optional;
                                }

                                optionalKeys.add(optionalArray.getString(index));
                                ++index;
                            } while(guard == 0);
                            Log2.guard++;
                        }
                    }

                    List keys = new ArrayList();
                    JSONArray keyArray = json.getJSONArray(Segment.strings[11]);
                    int index = 0;
                    while(true) {
                        if(index == keyArray.length()) {
                            break;
                        }

                        String key = keyArray.getString(index);
                        // Each key must be a non-empty string; for example, a two-entry array
                        // whose second entry is empty fails the whole parse even though the first
                        // key was already added.
                        if(key == null || "".equals(key)) {
                            throw new EvaluationException(Segment.strings[3]);
                        }

                        keys.add(key);
                        ++index;
                        if(guard != 0) {
                            break;
                        }
                    }

                    // An empty key array passes the loop without error, so this check is what
                    // enforces at least one key.
                    if(keys.size() == 0) {
                        throw new EvaluationException(Segment.strings[5]);
                    }

                    // Both specs are read from the same top-level object, not from a nested one,
                    // and any failure they raise goes through the shared catch.
                    TargetingSpec targeting = TargetingSpec.fromJson(json, config);
                    ActionSpec rules = ActionSpec.fromJson(json, config);
                    List actions = new ArrayList();
                    // The four child arrays below are optional and are parsed the same way: each
                    // element must be an object, is converted by its type's fromJson with the same
                    // config, and keeps its array order.
                    JSONArray actionArray = json.optJSONArray(Segment.strings[1]);
                    if(actionArray != null) {
                        int position = 0;
                        while(true) {
                            if(position == actionArray.length()) {
                                break;
                            }

                            actions.add(BucketFilter.fromJson(actionArray.getJSONObject(position), config));
                            ++position;
                            if(guard != 0) {
                                break;
                            }
                        }
                    }

                    List events = new ArrayList();
                    JSONArray eventArray = json.optJSONArray(Segment.strings[2]);
                    if(eventArray != null) {
                        int position = 0;
                        while(true) {
                            if(position == eventArray.length()) {
                                break;
                            }

                            events.add(ExperimentRule.fromJson(eventArray.getJSONObject(position), config));
                            ++position;
                            if(guard != 0) {
                                break;
                            }
                        }
                    }

                    List conditions = new ArrayList();
                    JSONArray conditionArray = json.optJSONArray(Segment.strings[12]);
                    if(conditionArray != null) {
                        int position = 0;
                        while(true) {
                            if(position == conditionArray.length()) {
                                break;
                            }

                            conditions.add(Condition.fromJson(conditionArray.getJSONObject(position), config));
                            ++position;
                            if(guard != 0) {
                                break;
                            }
                        }
                    }

                    List variants = new ArrayList();
                    JSONArray variantArray = json.optJSONArray(Segment.strings[6]);
                    if(variantArray != null) {
                        int position = 0;
                        while(true) {
                            if(position >= variantArray.length()) {
                                break;
                            }

                            variants.add(Variant.fromJson(variantArray.getJSONObject(position), config));
                            ++position;
                            if(guard != 0) {
                                break;
                            }
                        }
                    }

                    // Reached only with version 4, a non-empty name and at least one key.
                    return new Segment(version, name, priority, optionalKeys, keys, targeting, rules, actions, events, conditions, variants);
                }

                throw new EvaluationException(Segment.strings[8]);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Always writes the version, name, priority and key array; the optional keys and the four
     * child arrays appear only when non-empty, so an empty list is left out rather than written as
     * an empty array. The same guard as in fromJson limits each array to its first element when it
     * is nonzero.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        try {
            int guard = ActionItem.guard;
            JSONObject json = new JSONObject();
            json.put(Segment.strings[16], this.version);
            json.put(Segment.strings[18], this.name);
            json.put(Segment.strings[17], this.priority);
            if(!this.optionalKeys.isEmpty()) {
                JSONArray optionalArray = new JSONArray();
                Iterator<String> optionalIterator = this.optionalKeys.iterator();
                while(optionalIterator.hasNext()) {
                    optionalArray.put(optionalIterator.next());
                    if(guard != 0) {
                        break;
                    }
                }

                json.put(Segment.strings[14], optionalArray);
            }

            JSONArray keyArray = new JSONArray();
            Iterator<String> keyIterator = this.keys.iterator();
            while(keyIterator.hasNext()) {
                keyArray.put(keyIterator.next());
                if(guard != 0) {
                    break;
                }
            }

            json.put(Segment.strings[19], keyArray);
            // The targeting and action specs are given this same object to write into, after the
            // scalar fields and keys.
            this.targeting.writeTo(json);
            this.rules.writeTo(json);
            if(!this.actions.isEmpty()) {
                JSONArray actionArray = new JSONArray();
                Iterator<BucketFilter> actionIterator = this.actions.iterator();
                while(actionIterator.hasNext()) {
                    actionArray.put(actionIterator.next().toJson());
                    if(guard != 0) {
                        break;
                    }
                }

                json.put(Segment.strings[21], actionArray);
            }

            if(!this.events.isEmpty()) {
                JSONArray eventArray = new JSONArray();
                Iterator<ExperimentRule> eventIterator = this.events.iterator();
                while(eventIterator.hasNext()) {
                    eventArray.put(eventIterator.next().toJson());
                    if(guard != 0) {
                        break;
                    }
                }

                json.put(Segment.strings[15], eventArray);
            }

            if(!this.conditions.isEmpty()) {
                JSONArray conditionArray = new JSONArray();
                Iterator<Condition> conditionIterator = this.conditions.iterator();
                while(conditionIterator.hasNext()) {
                    conditionArray.put(conditionIterator.next().toJson());
                    if(guard != 0) {
                        break;
                    }
                }

                json.put(Segment.strings[13], conditionArray);
            }

            if(!this.variants.isEmpty()) {
                JSONArray variantArray = new JSONArray();
                Iterator<Variant> variantIterator = this.variants.iterator();
                while(variantIterator.hasNext()) {
                    variantArray.put(variantIterator.next().toJson());
                    if(guard != 0) {
                        break;
                    }
                }

                json.put(Segment.strings[20], variantArray);
            }

            return json;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public List<String> getKeys() {
        return this.keys;
    }

    @Override
    public List<RuleEntry> getPrimaryRules() {
        return this.targeting.getRules();
    }

    @Override
    public List<RuleEntry> getSecondaryRules() {
        return this.rules.getRules();
    }

    public List<Variant> getVariants() {
        return this.variants;
    }

    /**
     * The matcher receives this segment, the time and a shared reference it may fill during
     * traversal; the result is the Trigger stored there, or null if nothing was stored.
     */
    public Trigger findAt(long time) {
        AtomicReference reference = new AtomicReference();
        this.accept(new RecursiveConditionSet(new VariantIdMatcher(this, time, reference)));
        return ((Trigger)reference.get());
    }

    /**
     * The RuleCollection wrapper drives the collector through accept while the collector appends
     * to the local list, so each call returns a fresh, mutable list.
     */
    @Override
    public List<Target> collectTargets() {
        ArrayList targets = new ArrayList();
        this.accept(new RuleCollection(new TargetCollector(this, targets)));
        return targets;
    }

    public List<Condition> getConditions() {
        return this.conditions;
    }

    /**
     * Same pattern as collectTargets, here with a VariantCollector gathering into a new list.
     */
    public List<Trigger> collectResults() {
        ArrayList results = new ArrayList();
        this.accept(new RuleCollection(new VariantCollector(this, results)));
        return results;
    }

    /**
     * Same pattern again, with a JsonConvertibleCollector filling a new list.
     */
    public List<JsonConvertible> collectJsonConvertibles() {
        ArrayList convertibles = new ArrayList();
        this.accept(new RuleCollection(new JsonConvertibleCollector(this, convertibles)));
        return convertibles;
    }

    /**
     * The visitor's visitSegment decides what happens, and its result is passed back;
     * NodeVisitor's version always returns true.
     */
    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitSegment(this);
    }

    /**
     * Builds a new read-only list on each call, always in the same order: actions, then events,
     * then conditions, then variants. For example, two actions and one variant give a list of
     * three with the variant last.
     */
    @Override
    public List<Filter> getChildren() {
        List children = new ArrayList();
        children.addAll(this.actions);
        children.addAll(this.events);
        children.addAll(this.conditions);
        children.addAll(this.variants);
        return Collections.unmodifiableList(children);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception passes
        // through without a throws clause; the return type lets callers write throw rethrow(e) so
        // their method needs nothing after it.
        throw (T) thrown;
    }

    // Decodes the string table
    static {
        // Slots are filled one at a time from 0 to 21: the state starts at -1, and each finished
        // string advances the slot and state until state 20 fills slot 21 and publishes the table.
        String[] table = new String[22];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int state = -1;
        // Each pass of this loop handles one string, turning its characters into a buffer and
        // walking pos from 0 up to its length.
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-character string goes straight to the decoding step; any other length first
            // compares pos with the length.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The XOR key repeats every five characters and is chosen by pos modulo 5;
                        // for example, the character at pos 7 uses the mask for remainder 2, which
                        // is 109.
                        switch (pos % 5) {
                            case 0:
                                mask = 34;
                                break;
                            case 1:
                                mask = 48;
                                break;
                            case 2:
                                mask = 109;
                                break;
                            case 3:
                                mask = 80;
                                break;
                            default:
                                mask = 95;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // This step runs only while pos is below a nonzero length, so the test
                        // always breaks here and exactly one character is decoded before control
                        // returns to the length check.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // Once every character is decoded, the buffer becomes an interned string, and
                    // the switch on the state stores it in the current slot.
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    // Each case writes the slot set by the case before it and then sets up the
                    // next; for example, state 3 writes slot 4 and moves on to slot 5 with state
                    // 4.
                    switch (current) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
                            target[slot] = decoded;
                            target = table;
                            slot = 5;
                            encoded = "";
                            state = 4;
                            continue outer;
                        case 4:
                            target[slot] = decoded;
                            target = table;
                            slot = 6;
                            encoded = "";
                            state = 5;
                            continue outer;
                        case 5:
                            target[slot] = decoded;
                            target = table;
                            slot = 7;
                            encoded = "";
                            state = 6;
                            continue outer;
                        case 6:
                            target[slot] = decoded;
                            target = table;
                            slot = 8;
                            encoded = "";
                            state = 7;
                            continue outer;
                        case 7:
                            target[slot] = decoded;
                            target = table;
                            slot = 9;
                            encoded = "";
                            state = 8;
                            continue outer;
                        case 8:
                            target[slot] = decoded;
                            target = table;
                            slot = 10;
                            encoded = "";
                            state = 9;
                            continue outer;
                        case 9:
                            target[slot] = decoded;
                            target = table;
                            slot = 11;
                            encoded = "";
                            state = 10;
                            continue outer;
                        case 10:
                            target[slot] = decoded;
                            target = table;
                            slot = 12;
                            encoded = "";
                            state = 11;
                            continue outer;
                        case 11:
                            target[slot] = decoded;
                            target = table;
                            slot = 13;
                            encoded = "";
                            state = 12;
                            continue outer;
                        case 12:
                            target[slot] = decoded;
                            target = table;
                            slot = 14;
                            encoded = "";
                            state = 13;
                            continue outer;
                        case 13:
                            target[slot] = decoded;
                            target = table;
                            slot = 15;
                            encoded = "";
                            state = 14;
                            continue outer;
                        case 14:
                            target[slot] = decoded;
                            target = table;
                            slot = 16;
                            encoded = "";
                            state = 15;
                            continue outer;
                        case 15:
                            target[slot] = decoded;
                            target = table;
                            slot = 17;
                            encoded = "";
                            state = 16;
                            continue outer;
                        case 16:
                            target[slot] = decoded;
                            target = table;
                            slot = 18;
                            encoded = "";
                            state = 17;
                            continue outer;
                        case 17:
                            target[slot] = decoded;
                            target = table;
                            slot = 19;
                            encoded = "";
                            state = 18;
                            continue outer;
                        case 18:
                            target[slot] = decoded;
                            target = table;
                            slot = 20;
                            encoded = "";
                            state = 19;
                            continue outer;
                        case 19:
                            target[slot] = decoded;
                            target = table;
                            slot = 21;
                            encoded = "";
                            state = 20;
                            continue outer;
                        case 20:
                            target[slot] = decoded;
                            // The table is assigned to the static field only after all 22 slots
                            // hold their strings.
                            strings = table;
                            break outer;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }
}
