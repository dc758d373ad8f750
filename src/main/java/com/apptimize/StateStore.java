/*
 * Holds one ClientState behind a lock, and also writes its enrolled ids, session and last sync
 * time to shared preferences. load() restores a state from those preferences the first time it is
 * asked, without a config. save replaces the state and writes those three parts. load(metadata)
 * builds a new config from experiment metadata on top of whatever state is held.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the client state: the whole of it in memory, its enrollments, session and sync time in
 * shared preferences, so that a new instance on the same context starts from them. As the manager's
 * state source it turns experiment metadata into the state it then holds.
 */
class StateStore implements StateSource {
    private final SharedPreferences prefs;
    /**
     * Null until the state is restored, saved or built. Once set, the copy in memory is used
     * instead of the preferences.
     */
    private ClientState state;

    StateStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    synchronized ClientState load() {
        // Preferences are read only while nothing is held and ids were saved before, so a store
        // that never saved any ids returns null.
        if (state == null && prefs.contains("ids")) {
            Set<Long> ids = new HashSet<Long>();
            // Ids are stored as strings because preferences hold string sets, not longs.
            for (String id : prefs.getStringSet("ids", Collections.<String>emptySet())) {
                ids.add(Long.valueOf(id));
            }
            // A missing sync time stays null rather than 0, so a state that never synced can be
            // told apart.
            Long sync = prefs.contains("sync") ? prefs.getLong("sync", 0) : null;
            // The restored state has no config. load(metadata) adds one.
            state = new ClientState(null, ids, prefs.getString("session", null), sync);
        }
        return state;
    }

    synchronized void save(ClientState newState) {
        state = newState;
        Set<String> ids = new HashSet<String>();
        for (Long id : newState.getEnrolledIds()) {
            ids.add(String.valueOf(id));
        }
        SharedPreferences.Editor editor = prefs.edit().putStringSet("ids", ids).putString("session", newState.getSession());
        if (newState.getLastSyncTime() != null) editor.putLong("sync", newState.getLastSyncTime());
        // commit writes synchronously, so the values are stored when save returns.
        editor.commit();
    }

    /**
     * Given metadata, a configuration of one experiment per variant that carries settings: enrolled when the
     * metadata's targeting and the variant's rules hold, it gives the values of the variant's settings (typed by
     * their class, as variables are; a String setting also names the method that a code block of its name runs),
     * with the feature id of its main settings (else its last). The enrollments, session, sync time and upload
     * targets held are kept, and the result is held; given null, the state held now.
     */
    public synchronized ClientState load(BaseExperiment metadata) {
        // The state is restored from preferences first, so the new config sits on enrollments
        // saved by an earlier instance.
        ClientState held = load();
        if (metadata == null) return held;
        List<Variant> variants = Collections.emptyList();
        List<RuleEntry> targeting = Collections.emptyList();
        // Only a Segment brings targeting rules, so for an ExperimentConfig the targeting stays
        // empty. Any other metadata gives no variants, and so a config with no experiments.
        if (metadata instanceof Segment) {
            variants = ((Segment) metadata).getVariants();
            targeting = ((Segment) metadata).getPrimaryRules();
        } else if (metadata instanceof ExperimentConfig) {
            variants = ((ExperimentConfig) metadata).getVariants();
        }
        List<Experiment> experiments = new ArrayList<Experiment>();
        for (Variant variant : variants) {
            List<ConfigFlags> settings = new ArrayList<ConfigFlags>(variant.getFlags());
            // The main settings go last. They therefore win when keys are duplicated and supply
            // the feature id.
            if (variant.getMainFlags() != null) settings.add(variant.getMainFlags());
            // A variant with no settings gives no experiment.
            if (settings.isEmpty()) continue;
            Map<String, VariantValue> values = new HashMap<String, VariantValue>();
            for (ConfigFlags flags : settings) {
                JSONObject json = flags.getValues();
                // A null values object adds nothing.
                for (Iterator<String> keys = json != null ? json.keys() : Collections.<String>emptyIterator(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.opt(key);
                    // The type is the simple name of the value's class: 5 gives Integer, true
                    // gives Boolean, and a nested object gives JSONObject.
                    String type = value.getClass().getSimpleName();
                    // A String value becomes a TestSpec named after its key, and any other value
                    // becomes a plain VariantValue. Neither is marked to use the default.
                    values.put(key, value instanceof String ? new TestSpec(key, (String) value, false, value, type)
                            : new VariantValue(type, value, false));
                }
            }
            // The metadata's targeting comes first, followed by the variant's own rules.
            List<RuleEntry> rules = new ArrayList<RuleEntry>(targeting);
            rules.addAll(variant.getPrimaryRules());
            // Flags with feature ids 3 and 4 plus main flags with id 9 give id 9; without the main
            // flags they give 4. The same id fills both id arguments of the Experiment.
            long id = settings.get(settings.size() - 1).getFeatureId();
            experiments.add(new Experiment(id, variant.getKey(), id, variant.getName(), 0, 0, null, values, rules));
        }
        // Upload targets come from the held config. When nothing is held, or the held state has no
        // config, the list is empty.
        List<String> targets = held != null && held.getConfig() != null ? held.getConfig().getUploadTargets()
                : Collections.<String>emptyList();
        ConfigData config = new ConfigData(metadata.getPriority(), targets, experiments);
        // With nothing held, a fresh state has no enrollments, session or sync time. In either
        // case the result becomes the held state but is not written to preferences.
        state = held != null ? held.withConfig(config, held.getLastSyncTime())
                : new ClientState(config, Collections.<Long>emptySet(), null, null);
        return state;
    }
}
