/*
 * The immutable result of processing one snapshot. It is built once through the constructor and is
 * read-only through its getters.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What processing a snapshot gave: the snapshot, the values and flags cached for the session with their
 * sort keys, the ids placed, the keys that are live and the targets that are on.
 */
public class SessionState {
    private final MetaMetaData metaMetaData;
    private final Map values;
    private final Map flags;
    private final Map<String, Long> sortingKeys;
    private final Set<Long> ids;
    private final Set<String> keys;
    private final List targets;

    public SessionState(MetaMetaData metaMetaData, Map values, Map flags, Map<String, Long> sortingKeys,
                        Set<Long> ids, Set<String> keys, List targets) {
        this.metaMetaData = metaMetaData;
        // Values, flags, sort keys and targets are read-only views over the caller's collections,
        // so later changes the caller makes still show through. A null argument throws
        // NullPointerException.
        this.values = Collections.unmodifiableMap(values);
        this.flags = Collections.unmodifiableMap(flags);
        this.sortingKeys = Collections.unmodifiableMap(sortingKeys);
        // Ids and keys are copied first, so later changes to the caller's sets are not seen.
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(ids));
        this.keys = Collections.unmodifiableSet(new HashSet<String>(keys));
        this.targets = Collections.unmodifiableList(targets);
    }

    public MetaMetaData getMetaMetaData() { return metaMetaData; }
    public Map getValues() { return values; }
    public Map getFlags() { return flags; }
    public Set<Long> getIds() { return ids; }
    public Set<String> getKeys() { return keys; }
    public List getTargets() { return targets; }
}
