/*
 * Fills the two maps it is given, both keyed by the feature id as a decimal string: cachedFlags
 * gets each flag set as JSON and sortingKeys gets the numeric id. filterVisitor and includeVisitor
 * must be assigned, and positioned on the current node by the walk, before visitVariant runs.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Caches the flags of the live variants that carry flags, by feature id.
 */
class FlagCollectingVisitor extends DefaultVisitor {
    private final Map<String, CachedValue> cachedFlags;
    private final Map<String, Long> sortingKeys;
    FlagIncludeVisitor includeVisitor;
    FilteringVisitor filterVisitor;

    FlagCollectingVisitor(Map<String, CachedValue> cachedFlags, Map<String, Long> sortingKeys, List<Target> activeTargets,
                          ApptimizeConfig context) {
        this.cachedFlags = cachedFlags;
        this.sortingKeys = sortingKeys;
    }

    @Override
    public boolean visitVariant(Variant variant) {
        // Skips a variant that either visitor rejects. Returning true lets the walk go on in both
        // cases.
        if (!filterVisitor.getValue() || !includeVisitor.getValue()) return true;
        for (ConfigFlags flags : variant.getFlags()) {
            String key = String.valueOf(flags.getFeatureId());
            try {
                // A later variant with the same feature id overwrites the earlier entry. A JSON
                // failure is logged and skips only that flag set.
                cachedFlags.put(key, new CachedValue(flags.toJson()));
                sortingKeys.put(key, flags.getFeatureId());
            } catch (JSONException e) {
                Log2.warning(StateSyncer.TAG, e.toString());
            }
        }
        return true;
    }
}
