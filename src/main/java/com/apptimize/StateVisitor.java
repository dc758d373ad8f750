/*
 * Walks metadata as a DefaultVisitor and fills maps that its creator supplies. Each trigger
 * visited while the metric visitor's get() is true adds a placement and a key. Each action under a
 * current rule adds its cached JSON and a sort key. Both helper visitors must be assigned before
 * visiting starts, because metricVisitor is read without a null check.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Places the user in each live variant (keeping the entry it had before) and caches the actions of the
 * live experiment rules under the rule's name, sorted by its expiry.
 */
class StateVisitor extends DefaultVisitor {
    private final Map<Long, ExperimentEntry> previousPlacements;
    private final Map<Long, ExperimentEntry> placements;
    private final Set<Long> keys;
    private final Map<String, CachedValue> cachedState;
    private final Map<String, Long> sortingKeys;
    IntentVisitor intentVisitor;
    MetricVisitor metricVisitor;

    StateVisitor(Map<Long, ExperimentEntry> previousPlacements, Map<Long, ExperimentEntry> placements, Set<Long> keys,
                 Map<String, CachedValue> cachedState, Map<String, Long> sortingKeys, List<Target> activeTargets,
                 ApptimizeConfig context) {
        this.previousPlacements = previousPlacements;
        this.placements = placements;
        this.keys = keys;
        this.cachedState = cachedState;
        this.sortingKeys = sortingKeys;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        // Triggers visited while get() is false are skipped entirely.
        if (metricVisitor.get()) {
            long id = trigger.getVariantId();
            ExperimentEntry previous = previousPlacements.get(id);
            // An earlier entry is reused unchanged, so a variant that was placed before keeps its
            // entry. A new placement gets null as its second field.
            placements.put(id, previous != null ? previous : new ExperimentEntry(id, null));
            keys.add(id);
        }
        return true;
    }

    @Override
    public boolean visitActionItem(ActionItem action) {
        ExperimentRule rule = intentVisitor.getValue();
        if (rule != null && metricVisitor.get()) {
            try {
                // A later action under the same rule name replaces the earlier one.
                cachedState.put(rule.getName(), new CachedValue(action.toJson()));
                // Rules with no expiry get no sort key.
                if (rule.getExpiry() != null) sortingKeys.put(rule.getName(), rule.getExpiry());
            } catch (JSONException e) {
                Log2.warning(StateSyncer.TAG, e.toString());
            }
        }
        return true;
    }
}
