/*
 * Parses one experiment definition from JSON, checks it, and holds it as fixed data: a format
 * version, an identifier, a priority, a non-empty list of keys, variants and rules. The
 * constructor reads and checks the fields in order and stops with ConfigException or the
 * underlying JSON exception at the first problem. toJson writes the same fields into a new
 * JSONObject, and collectTargets walks the parsed variants and rules to gather their targeting
 * targets. Field names come from the string table built in the static initializer, which the class
 * loader runs before any instance exists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends BaseExperiment
{
    private final int version;
    private final String identifier;
    private final int priority;

    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * Filled only by the constructor; getKeys exposes a read-only view, so after construction the
     * list holds at least one non-empty key.
     */
    private final List<String> keys = new ArrayList<String>();

    @Override
    public List<String> getKeys()
    {
        return Collections.unmodifiableList(keys);
    }
    /**
     * Holds the required variant group followed by the optional second group, each in JSON array
     * order.
     */
    private final List<Variant> variants = new ArrayList<Variant>();

    public List<Variant> getVariants()
    {
        return Collections.unmodifiableList(variants);
    }
    /**
     * Empty rather than null when the JSON has no rules, so toJson and collectTargets can iterate
     * it without a check.
     */
    private final List<Rule> rules;

    /**
     * Appends each object of the JSON array under key to list, converted by Variant.fromJson with
     * the shared context; getJSONArray throws JSONException if the key is missing or not an array.
     */
    private static void addVariants(List<Variant> list, JSONObject config, String key, ApptimizeConfig context) throws JSONException
    {
        int guard = ConfigFlags.loopGuard;
        JSONArray jsonVariants = config.getJSONArray(key);
        for (int i = 0; i != jsonVariants.length(); i++)
        {
            Variant variant = Variant.fromJson(
                jsonVariants.getJSONObject(i),
                context
            );
            list.add(variant);
            if (guard != 0) break;
        }
    }

    protected ExperimentConfig(JSONObject experimentConfig, ApptimizeConfig context)
    {
        int guard = ConfigFlags.loopGuard;
        try
        {
            // Only version 3 is accepted; any other value, such as 2, stops construction with a
            // ConfigException.
            version = experimentConfig.getInt(strings[10]);
            if (version != 3)
            {
                throw new ConfigException(strings[14]);
            }

            // An empty identifier is rejected here; a missing one already makes getString throw.
            identifier = experimentConfig.getString(strings[9]);
            if (identifier == null || "".equals(identifier))
            {
                throw new ConfigException(strings[6]);
            }

            priority = experimentConfig.getInt(strings[12]);

            JSONArray jsonKeys = experimentConfig.getJSONArray(strings[18]);
            // Each key must be a non-empty string; the first empty one aborts parsing.
            for (int i = 0; i != jsonKeys.length(); i++)
            {
                String k = jsonKeys.getString(i);

                if (k == null || "".equals(k))
                {
                    throw new ConfigException(strings[8]);
                }

                keys.add(k);
                if (guard != 0) break;
            }

            // An empty keys array is rejected, so every constructed config has at least one key.
            if (keys.size() == 0)
            {
                throw new ConfigException(strings[17]);
            }

            // The first variant array is required; the second is read only when the has check
            // passes and is appended after the first.
            addVariants(variants, experimentConfig, strings[13], context);
            if (experimentConfig.has(strings[16]))
            {
                addVariants(variants, experimentConfig, strings[7], context);
            }

            rules = new ArrayList<Rule>();
            // Rules are optional; without them the list stays empty.
            if (experimentConfig.has(strings[15]))
            {
                JSONArray jsonRules = experimentConfig.getJSONArray(strings[11]);
                for (int i = 0; i != jsonRules.length(); i++)
                {
                    Rule rule = Rule.fromJson(jsonRules.getJSONObject(i));
                    rules.add(rule);
                    if (guard != 0) break;
                }
            }
            if (Log2.debugFlag != 0) {
                guard++;
                ConfigFlags.loopGuard = guard;
            }
        }
        catch (Throwable thrown)
        {
            // Any failure, including the checked JSONException, leaves through rethrow unchanged,
            // so neither this constructor nor fromJson needs a throws clause; writing it as throw
            // tells the compiler this path ends, so the final fields need no assignment here.
            throw rethrow(thrown);
        }
    }

    /**
     * Thin factory over the constructor; it may throw ConfigException or JSONException without
     * declaring them.
     */
    public static ExperimentConfig fromJson(JSONObject json, ApptimizeConfig context)
    {
        return new ExperimentConfig(json, context);
    }

    /**
     * Builds a new JSONObject from the stored fields; variants and rules serialize themselves
     * through their own toJson, and a failure there propagates as JSONException.
     */
    @Override
    public JSONObject toJson() throws JSONException
    {
        int guard = ConfigFlags.loopGuard;
        JSONObject config = new JSONObject();

        config.put(strings[4], version);
        config.put(strings[3], identifier);
        config.put(strings[2], priority);

        JSONArray keyArray = new JSONArray();
        for (String key :keys)
        {
            keyArray.put(key);
            if (guard != 0) break;
        }
        config.put(strings[5], keyArray);

        JSONArray variantArray = new JSONArray();
        for (Variant variant :variants)
        {
            variantArray.put(variant.toJson());
            if (guard != 0) break;
        }
        config.put(strings[1], variantArray);

        JSONArray ruleArray = new JSONArray();
        for (Rule rule :rules)
        {
            ruleArray.put(rule.toJson());
            if (guard != 0) break;
        }
        config.put(strings[0], ruleArray);

        return config;
    }

    /**
     * Collects targets in this order: for each variant, the experiments inside its
     * ExperimentContainer flags, then those in its main flags; after all variants, each rule's
     * targeting targets. Duplicates are kept.
     */
    @Override
    public List<Target> collectTargets()
    {
        int guard = ConfigFlags.loopGuard;
        List<Target> result = new ArrayList<Target>();

        for (Variant variant : getVariants())
        {
            for (ConfigFlags action : variant.getFlags())
            {
                // Only flags that are ExperimentContainers carry nested experiments; other flag
                // types add nothing.
                if (action instanceof ExperimentContainer)
                {
                    for (ExperimentHolder experiment : ((ExperimentContainer) action).getExperiments())
                    {
                        result.addAll(experiment.targeting.targets);
                        if (guard != 0) break;
                    }
                }
                if (guard != 0) break;
            }
            ConfigFlags action = variant.getMainFlags();
            if (action instanceof ExperimentContainer)
            {
                for (ExperimentHolder experiment : ((ExperimentContainer) action).getExperiments())
                {
                    result.addAll(experiment.targeting.targets);
                    if (guard != 0) break;
                }
            }
            if (guard != 0) break;
        }

        for (Rule rule : rules)
        {
            result.addAll(rule.targeting.targets);
            if (guard != 0) break;
        }

        return result;
    }


    /**
     * Shared table of field names, filled once by the static initializer and read by position
     * during parsing and serialization.
     */
    private static final String[] strings;

    static
    {
        String[] initializing = new String[19];
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            int offset = 0;
            // XOR each character with a five-value rotating key
            while (offset < chars.length)
            {
                char key;
                // The key depends only on the character's position modulo five, so position 7 uses
                // the case-2 key and position 10 wraps back to case 0.
                switch (offset % 5)
                {
                    case 0:
                    {
                        key = (char) 8;
                        break;
                    }
                    case 1:
                    {
                        key = (char) 50;
                        break;
                    }
                    case 2:
                    {
                        key = (char) 61;
                        break;
                    }
                    case 3:
                    {
                        key = (char) 39;
                        break;
                    }
                    default:
                    {
                        key = (char) 116;
                        break;
                    }
                }
                chars[offset] = (char) (chars[offset] ^ key);
                offset++;
            }
            // Interning makes each entry the canonical instance of its string content.
            initializing[index] = new String(chars).intern();
        }
        strings = initializing;
    }

    // Rethrows any throwable without it having to be declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to type variable T is unchecked and erased at runtime, so the original
        // throwable is thrown as is and no RuntimeException is ever returned.
        throw (T) thrown;
    }
}
