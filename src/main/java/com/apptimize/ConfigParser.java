/*
 * Turns stored configuration JSON into a SessionState. load reads the text through loadConfig and
 * hands the parsed object to parseRules. parseRules builds the key set with collectKeys, indexes
 * it with ConfigIndexer, and fills the setting maps with parseEntries before it assembles the
 * state. Failures along the way are logged and turned into a null result instead of being thrown,
 * so callers only need to check for null. The static block fills the strings table that supplies
 * JSON field names and log messages.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser
{
    private final static String simpleName = ConfigParser.class.getSimpleName();

    /**
     * Returns null both when no text is stored and when the text is not valid JSON; a parse
     * failure is logged as a warning.
     */
    static JSONObject loadConfig(ConfigSource source)
    {
        JsonRecordSource rs = source.getSettings();
        String configJsonText = null;
        // The record source is closed in finally so it is released even if reading throws.
        try
        {
            rs.open();
            configJsonText = rs.getString(strings[2]);
        }
        finally
        {
            rs.close();
        }

        if (configJsonText == null)
        {
            return null;
        }

        try
        {
            return new JSONObject(configJsonText);
        } catch (JSONException ex) {
            Log2.warning(simpleName, strings[3]);
            return null;
        }
    }

    /**
     * Returns the named sub-object of the config, or null when the config is null or lacks it; an
     * info line is logged only when the section is found.
     */
    public static JSONObject extractSection(JSONObject configJson)
    {
        JSONObject sec = null;
        if (configJson != null)
        {
            sec = configJson.optJSONObject(strings[4]);
            if (null != sec)
                Log2.info(simpleName, strings[5]);
        }
        return sec;
    }

    public static SessionState load(ConfigSource source, ApptimizeConfig context)
    {
        JSONObject configJson = loadConfig(source);

        if (configJson == null)
        {
            Log2.info(simpleName, strings[12]);
            return null;
        }

        Log2.info(simpleName, strings[11]);
        // Catching every Exception means a bad key list, a mismatched entry key or a missing field
        // all end as a logged warning and a null result.
        try
        {
            return parseRules(configJson, context);
        }
        catch (Exception e)
        {
            Log2.warning(simpleName, strings[10]);
            return null;
        }
    }

    /**
     * Builds state only when the metadata's experiment is an ExperimentConfig; any other
     * experiment type yields null without an error.
     */
    private static SessionState parseRules(JSONObject configJson, ApptimizeConfig context) throws ConfigException, JSONException
    {
        MetaMetaData metaMetaData = MetaMetaData.fromJson(configJson.getJSONObject(strings[6]), context);
        if ((metaMetaData.getExperiment() instanceof ExperimentConfig))
        {
            Map<String, CachedValue> f_configs = new HashMap<String, CachedValue>();
            new HashMap<>();
            Map<String, Long> f_settingKeyVsFeatureIds = new HashMap<String, Long>();
            Set<Long> f_liveFeatureIds = new HashSet<Long>();

            Set<String> f_expectedKeys = collectKeys(configJson, metaMetaData);
            List<String> f_unexpectedKeys = new ArrayList<String>();

            // Keys are collected before indexing because ConfigIndexer.indexKeys works from the
            // expected-key set.
            Map logicBlocks = ConfigIndexer.indexKeys(metaMetaData, f_expectedKeys);

            parseEntries(configJson, f_configs, f_settingKeyVsFeatureIds, f_liveFeatureIds);

            return new SessionState(
                metaMetaData,
                f_configs,
                logicBlocks,
                f_settingKeyVsFeatureIds,
                f_liveFeatureIds,
                f_expectedKeys,
                f_unexpectedKeys
                );
        }
        else
        {
            return null;
        }
    }

    /**
     * Each settings entry adds its feature id to the live set and is registered into the config
     * and key-to-feature maps; an absent settings object leaves all of them untouched.
     */
    private static void parseEntries(JSONObject configJson, Map<String, CachedValue> configs, Map<String, Long> f_settingKeyVsFeatureIds, Set<Long> f_liveFeatureIds) throws JSONException
    {
        int flag = ParseState.flag;
        JSONObject jsonSettings = configJson.optJSONObject(strings[1]);

        if (jsonSettings == null)
            return;

        for (Iterator<String> it = jsonSettings.keys(); it.hasNext(); )
        {
            String keyString = it.next();
            SettingsEntry entry = SettingsEntry.fromJson(jsonSettings.getJSONObject(keyString));

            // An entry whose own key differs from the JSON property that holds it aborts the whole
            // parse, for example property "a" holding an entry with key "b".
            if (!keyString.equals(entry.key))
            {
                throw new JSONException(strings[0]);
            }

            f_liveFeatureIds.add(entry.settings.getFeatureId());
            ConfigIndexer.register(entry, configs, f_settingKeyVsFeatureIds);
            if (flag != 0)
            {
                break;
            }
        }
    }

    /**
     * Uses the explicit key array when the config has one; otherwise it falls back to the keys of
     * the experiment's variants.
     */
    private static Set<String> collectKeys(JSONObject configJson, MetaMetaData metaMetaData) throws ConfigException, JSONException
    {
        int flag = ParseState.flag;
        Set<String> result = new HashSet<String>();

        if (configJson.has(strings[8]))
        {
            JSONArray experimentKeysJson = configJson.getJSONArray(strings[9]);
            for (int i = 0; i < experimentKeysJson.length(); i++)
            {
                String key = experimentKeysJson.getString(i);
                // A null or empty key in the array rejects the entire configuration instead of
                // being skipped.
                if (key != null && !"".equals(key))
                {
                    result.add(key);
                }
                else
                {
                    throw new ConfigException(strings[7]);
                }
                if (flag != 0)
                {
                    break;
                }
            }
        }
        else
        {
            BaseExperiment base = metaMetaData.getExperiment();
            if (base instanceof ExperimentConfig)
            {
                for (Variant v : ((ExperimentConfig)base).getVariants())
                {
                    result.add(v.getKey());
                    if (flag != 0)
                    {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private final static String[] strings;

    // Each stored string is XOR-masked with a repeating five-value key.
    static
    {
        String[] s = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        String[] d = new String[s.length];
        char[] c;
        for (int i = 0; i < s.length; i++)
        {
            c = s[i].toCharArray();
            for (int j = 0; j < c.length; j++)
            {
                int m;
                switch (j % 5)
                {
                    case 0:
                        m = 91;
                        break;
                    case 1:
                        m = 70;
                        break;
                    case 2:
                        m = 116;
                        break;
                    case 3:
                        m = 107;
                        break;
                    default:
                        m = 97;
                }
                c[j] = (char) (c[j] ^ m);
            }
            d[i] = new String(c).intern();
        }
        strings = d;
    }
}
