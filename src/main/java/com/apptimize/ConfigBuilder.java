package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigBuilder {

    private Long sessionId;
    private Long userId;
    private Long deviceId;
    private Long variantId;

    private List<String> overrides;
    private List<String> tags;
    private List<String> excludedTags;
    private List<String> includeTags;

    private Map<String, String> properties;

    public ConfigBuilder(ExperimentOptions config) {
        userId = config.userId;
        deviceId = config.deviceId;
        sessionId = config.sessionId;
        variantId = config.variantId;
        tags = config.tags;
        excludedTags = config.excludedTags;
        includeTags = config.includeTags;
        overrides = config.overrides;
        properties = config.properties;
    }

    public static ConfigBuilder defaults() {
        return new ConfigBuilder(ExperimentOptions.DEFAULT);
    }
    /**
     * Merge another {@link ExperimentOptions} into this {@link ConfigBuilder}.  Only Overriding those values that are set
     * on the provided options.
     *
     * <p> This operation does not mutate either options object.
     *
     * @param options the {@link ExperimentOptions} to merge
     * @return this builder instance for method chaining
     */
    public ConfigBuilder merge(ExperimentOptions options) {
        if (options == null) {
            return this;
        }

        if (options.userId != null) {
            userId = options.userId;
        }

        if (options.deviceId != null) {
            deviceId = options.deviceId;
        }

        if (options.sessionId != null) {
            sessionId = options.sessionId;
        }

        if (options.variantId != null) {
            variantId = options.variantId;
        }

        if (options.tags != null) {
            tags = options.tags;
        }

        if (options.excludedTags != null) {
            excludedTags = options.excludedTags;
        }

        if (options.includeTags != null) {
            includeTags = options.includeTags;
        }

        if (options.overrides != null) {
            overrides = options.overrides;
        }

        if (options.properties != null) {
            properties = options.properties;
        }
        return this;
    }

    private static final String propertyKey = decode("");

    public ConfigBuilder putProperty(String value) {
        if (value != null) {
            Map<String, String> map = new HashMap<>(properties);
            map.put(propertyKey, value);
            properties = map;
        }
        return this;
    }
    /**
     * Builds an {@link ExperimentOptions} instance from this builder's configuration.
     *
     * @return a new {@link ExperimentOptions} with settings from this builder
     */
    public ExperimentOptions build() {
        return new ExperimentOptions(userId, deviceId, sessionId, variantId, tags, excludedTags, includeTags, overrides, properties);
    }

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 102; break;
                case 1: key = 116; break;
                case 2: key = 116; break;
                case 3: key = 33; break;
                default: key = 126; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
