/*
 * Visitor that gathers, into one set, the string keys resolved from experiment nodes' rules.
 * matches ignores any node that is not an ExperimentNode; for one that is, it resolves the primary
 * rule entries and then the secondary ones against the FilterState given at construction, adding
 * every result to the keys set. Keys accumulate across all nodes visited with the same collector,
 * and getKeys exposes that live set. A resolution failure is logged with one of the three messages
 * built in the static block, and matches then returns true.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ExperimentKeyCollector extends ConditionVisitorBase {
    private static final String[] messages;

    static {
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        outer:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 41;
                                break;
                            case 1:
                                key = 26;
                                break;
                            case 2:
                                key = 49;
                                break;
                            case 3:
                                key = 71;
                                break;
                            default:
                                key = 66;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            messages = table;
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                ready = 0;
            }
        }
    }

    /**
     * A HashSet, so a key resolved from several rules or nodes is stored once.
     */
    private final Set<String> keys;
    private final FilterState filterState;

    public ExperimentKeyCollector(FilterState filterState) {
        this.keys = new HashSet<>();
        this.filterState = filterState;
    }

    @Override
    public boolean matches(Filter node) {
        int mode = LoopState.mode;
        if (!(node instanceof ExperimentNode)) {
            return false;
        }

        // Primary rules are resolved before secondary ones; addAll runs only after resolveAsSet
        // returns, so if a later entry throws, keys added from earlier entries stay in the set.
        try {
            List<RuleEntry> entries = ((ExperimentNode) node).getPrimaryRules();
            for (RuleEntry entry : entries) {
                this.keys.addAll(entry.resolveAsSet(filterState));
                if (mode != 0) break;
            }

            for (RuleEntry entry : ((ExperimentNode) node).getSecondaryRules()) {
                this.keys.addAll(entry.resolveAsSet(filterState));
                if (mode != 0) break;
            }
        } catch (MalformedURLException e) {
            Log2.warningWithCause(ConfigHolder.logTag, messages[0], e);
            return true;
        } catch (UnsupportedEncodingException e) {
            Log2.warningWithCause(ConfigHolder.logTag, messages[2], e);
            return true;
        } catch (EvaluationException e) {
            Log2.warningWithCause(ConfigHolder.logTag, messages[1], e);
            return true;
        }

        return false;
    }

    /**
     * Returns the collector's own set rather than a copy, so later visits still change what the
     * caller holds.
     */
    static Set getKeys(ExperimentKeyCollector collector) {
        return collector.keys;
    }
}
