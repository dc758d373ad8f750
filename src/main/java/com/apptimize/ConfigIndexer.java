/*
 * Static helpers that fill string-keyed maps of CachedValue from parsed configuration.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Indexes parsed configuration: the v3 metadata's variants by the keys expected, and the settings entries
 * by key with their feature ids.
 */
class ConfigIndexer {
    static Map<String, CachedValue> indexKeys(MetaMetaData metaMetaData, Set<String> expectedKeys) throws JSONException {
        Map<String, CachedValue> index = new HashMap<String, CachedValue>();
        // Any other experiment type yields an empty index.
        if (metaMetaData.getExperiment() instanceof ExperimentConfig) {
            for (Variant variant : ((ExperimentConfig) metaMetaData.getExperiment()).getVariants()) {
                // Variants whose key was not asked for are left out; when two variants share a
                // key, the last one is kept.
                if (expectedKeys.contains(variant.getKey())) {
                    index.put(variant.getKey(), new CachedValue(variant.toJson()));
                }
            }
        }
        return index;
    }

    /**
     * Overwrites any earlier entry for the same key in both maps, so the two maps stay in step.
     */
    static void register(SettingsEntry entry, Map<String, CachedValue> configs, Map<String, Long> featureIds) throws JSONException {
        configs.put(entry.key, new CachedValue(entry.settings.toJson()));
        featureIds.put(entry.key, entry.settings.getFeatureId());
    }
}
