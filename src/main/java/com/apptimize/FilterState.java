/*
 * Immutable snapshot of the inputs used to evaluate experiment filters: a user attribute source,
 * string, object and boolean attribute maps, a list of experiment maps, variant sets per key,
 * experiment options and an integer level. The constructor copies every map, and each experiment
 * map, into fresh collections wrapped as unmodifiable, so later changes to the caller's
 * collections are not seen. The with methods build a new state that replaces one component and
 * passes the rest through. equals compares every component, using mapsEqual for the string and
 * object attributes so numbers there compare by value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterState {
    /**
     * Format for toString; it receives seven arguments: the Object identity string, the attribute
     * source, the three attribute maps, the experiment list and the level.
     */
    private static final String FORMAT = decode("");
    private final UserAttributeSource appInfo;
    private final Map<String, Boolean> boolAttributes;
    private final List<Map<String, Object>> experimentList;
    /**
     * Set through withLevel; MetaDataUpdateRunnable stamps it with the update's sequence number.
     */
    private final int level;
    private final Map<String, Object> objectAttributes;
    private final ExperimentOptions seedInfo;
    private final Map<String, Object> stringAttributes;
    private final Map<String, Set<String>> variantsByKey;

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The copies are one level deep: the outer maps and each experiment map are new, but the
     * values inside, including the Set instances in variantsByKey, are the caller's objects;
     * appInfo and experimentOptions are kept by reference.
     */
    public FilterState(UserAttributeSource appInfo, Map<String, Object> stringAttributes, Map<String, Object> objectAttributes, Map<String, Boolean> boolAttributes, List<Map<String, Object>> list, Map<String, Set<String>> variantsByKey, ExperimentOptions experimentOptions, int level) {
        boolean debugMode = RuleEntry.debugMode;
        this.appInfo = appInfo;
        this.stringAttributes = Collections.unmodifiableMap(new HashMap(stringAttributes));
        this.objectAttributes = Collections.unmodifiableMap(new HashMap(objectAttributes));
        this.boolAttributes = Collections.unmodifiableMap(new HashMap(boolAttributes));
        ArrayList experiments = new ArrayList();
        // Each experiment map is copied on its own so the stored list holds no map the caller can
        // still change.
        for (Map<String, Object> experiment : list) {
            experiments.add(new HashMap(experiment));
            if (debugMode) {
                break;
            }
        }
        this.experimentList = Collections.unmodifiableList(experiments);
        this.variantsByKey = Collections.unmodifiableMap(new HashMap(variantsByKey));
        this.level = level;
        this.seedInfo = experimentOptions;
        if (Log2.debugFlag != 0) {
            RuleEntry.debugMode = !debugMode;
        }
    }

    /**
     * Every with method goes back through the constructor, so all collections are copied again,
     * not just the replaced one.
     */
    public FilterState withFlags(Map<String, Boolean> map) {
        return new FilterState(this.appInfo, this.stringAttributes, this.objectAttributes, map, this.experimentList, this.variantsByKey, this.seedInfo, this.level);
    }

    public FilterState withVariants(Map<String, Set<String>> map) {
        return new FilterState(this.appInfo, this.stringAttributes, this.objectAttributes, this.boolAttributes, this.experimentList, map, this.seedInfo, this.level);
    }

    public FilterState withLevel(int i) {
        return new FilterState(this.appInfo, this.stringAttributes, this.objectAttributes, this.boolAttributes, this.experimentList, this.variantsByKey, this.seedInfo, i);
    }

    public UserAttributeSource getAppInfo() {
        return this.appInfo;
    }

    public Map<String, Object> getStringAttributes() {
        return this.stringAttributes;
    }

    public Map<String, Object> getObjectAttributes() {
        return this.objectAttributes;
    }

    public Map<String, Boolean> getBoolAttributes() {
        return this.boolAttributes;
    }

    public Map<String, Set<String>> getVariantsByKey() {
        return this.variantsByKey;
    }

    public ExperimentOptions getSeedInfo() {
        return this.seedInfo;
    }

    public List<Map<String, Object>> getExperimentList() {
        return this.experimentList;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Numbers in the string and object attribute maps compare by value, so Integer 5 equals Long 5
     * there, while boolean attributes, experiment maps and variant sets use plain equals, where
     * Integer 5 and Long 5 differ.
     */
    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterState)) {
            return false;
        }
        FilterState filterState = (FilterState) obj;
        return this.appInfo.equals(filterState.getAppInfo()) && CommonUtils.mapsEqual(this.stringAttributes, filterState.getStringAttributes()) && CommonUtils.mapsEqual(this.objectAttributes, filterState.getObjectAttributes()) && this.boolAttributes.equals(filterState.getBoolAttributes()) && this.experimentList.equals(filterState.getExperimentList()) && this.variantsByKey.equals(filterState.getVariantsByKey()) && this.seedInfo.equals(filterState.getSeedInfo()) && this.level == filterState.getLevel();
    }

    /**
     * variantsByKey and seedInfo do not appear in this text.
     */
    @Override // java.lang.Object
    public String toString() {
        return String.format(FORMAT, super.toString(), this.appInfo, this.stringAttributes, this.objectAttributes, this.boolAttributes, this.experimentList, this.level);
    }
}
