/*
 * Holds boolean variable values computed from variants, with user-supplied overrides, and persists
 * them through a PropertyStore. evaluateVariables produces a full value map and a map of
 * applicable values. It replaces cachedValues and overrides with these, and reports each map with
 * an Adler32 checksum over both. flush, sync and startListening forward to the property store or
 * the reporter.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

@SuppressWarnings("WeakerAccess")
public class VariableStore implements ReplicatedStore {
    private PropertyStore propertyStore;
    private Uploader reporter;
    /**
     * Replaced wholesale by storeOverrides, never modified in place.
     */
    FlagMap overrides = new FlagMap();
    /**
     * Always replaced by a new unmodifiable copy in saveCache, so readers holding the old map
     * never see it change.
     */
    Map<String, Boolean> cachedValues = new HashMap<>();

    private static final String[] names = {decode(""), decode(""), decode(""), decode(""), decode("")};
    static final String tag = VariableStore.class.getSimpleName();

    // String constants are stored XOR-encoded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public VariableStore(AppInfo appInfo, ApptimizeConfig config) {
        propertyStore = new PropertyStore(this, appInfo, config);
        // The handler is registered before startListening loads properties, so loaded data can
        // reach it.
        propertyStore.registerProperty(PropertyStore.objectStore, new VariableStoreHandler(this));

        try {
            // Binds two record names to reflectively found Map-taking methods of this class. If
            // either lookup fails, the error is logged and reporter is left unassigned.
            reporter = new ReflectiveBinder(this).bind(names[2], ReflectiveBinder.declaredMethod(VariableStore.class, "", Map.class))
                    .bind(names[3], ReflectiveBinder.declaredMethod(VariableStore.class, "", Map.class))
                    .build(config.getTracker());
        } catch (NoSuchMethodException e) {
            Log2.errorAltTag(tag, names[4], e);
        }

        // Runs last, after propertyStore and reporter are set up.
        startListening();
    }

    @Override
    public long computeChecksum() {
        // Cached values are hashed first, then overrides. Both maps feed one Adler32, so a change
        // in either usually changes the result.
        Adler32 a = new Adler32();
        CryptoUtils.updateChecksum(a, CryptoUtils.hashMap(cachedValues));
        CryptoUtils.updateChecksum(a, CryptoUtils.hashMap(overrides.getValues()));
        return a.getValue();
    }

    @Override
    public void flush() {
        propertyStore.scheduleDelayedSave();
    }

    @Override
    public void sync() {
        reporter.sync(computeChecksum());
    }

    @Override
    public void startListening() {
        propertyStore.loadProperties();
    }

    public void evaluateVariables(List<Variant> variables, FilterState context) {
        int loopMode = ControlFlags.loopMode;
        Map<String, Boolean> userSuppliedVariables = overrides.getValues();
        Map<String, Boolean> values = new HashMap<>();
        Map<String, Boolean> applicable = new HashMap<>();
        // Variants are evaluated in list order. Each sees the values of earlier ones through
        // context.withFlags(values), so a variant can depend only on those before it.
        for (Variant variable : variables) {
            Boolean value = variable.evaluate(context.withFlags(values), userSuppliedVariables);

            values.put(variable.getName(), value);
            // Every variant's value goes into values, but only those that isApplicable accepts go
            // into applicable, which becomes the new overrides.
            if (variable.isApplicable(value)) {
                applicable.put(variable.getName(), value);
            }
            // A nonzero loopMode stops after the first variant. The saved maps then hold at most
            // one entry.
            if (loopMode != 0) {
                break;
            }
        }

        // The cache is saved first, so the first record's checksum combines the new cache with the
        // old overrides. The second combines both new maps.
        saveCache(values);
        storeOverrides(applicable);
    }

    private void saveCache(Map<String, Boolean> flags) {
        cachedValues = Collections.unmodifiableMap(new HashMap<>(flags));
        reporter.record(names[0], computeChecksum(), flags);
    }

    private void storeOverrides(Map<String, Boolean> flags) {
        overrides = new FlagMap(flags);
        reporter.record(names[1], computeChecksum(), flags);
    }

    public Map<String, Boolean> getCachedValues() {
        // Returns a fresh unmodifiable copy, so callers never share the internal map.
        return Collections.unmodifiableMap(new HashMap<>(cachedValues));
    }
}
