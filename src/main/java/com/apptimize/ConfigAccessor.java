/*
 * Wraps a ConfigHolder and returns its data, a map from string keys to string sets, as the holder
 * gives it.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class ConfigAccessor {
    final ConfigHolder holder;

    public ConfigAccessor(ConfigHolder holder) {
        this.holder = holder;
    }

    public Map<String, Set<String>> getGroups() {
        return holder.getData();
    }
}
