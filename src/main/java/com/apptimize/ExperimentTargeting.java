/*
 * Reads, writes and exposes one experiment's targeting: its segments, primary and secondary action
 * rules, triggers, bucket filters and optional options metadata. fromJson builds every part from
 * one JSON object, taking its keys from the strings table. toJson writes the parts back and leaves
 * out empty lists and null metadata. As a Filter node it takes part in rule-tree walks: accept
 * hands the node to the visitor, and getChildren gives the triggers and then the filters for the
 * walk to descend into.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and are set only through the private constructor from fromJson. getTriggers
 * and getFilters return the ArrayLists themselves rather than copies.
 */
public class ExperimentTargeting
        implements ExperimentNode, Filter, SegmentHolder
{
    private final Segments segments;
    private final TargetingSpec primaryActions;
    private final ActionSpec secondaryActions;
    private final List<Trigger> triggers;
    private final List<BucketFilter> filters;
    private final ExperimentOptions metadata;

    private ExperimentTargeting(Segments segments, TargetingSpec primaryActions, ActionSpec secondaryActions, List<Trigger> triggers, List<BucketFilter> filters, ExperimentOptions metadata)
    {
        this.segments = segments;
        this.primaryActions = primaryActions;
        this.secondaryActions = secondaryActions;
        this.triggers = triggers;
        this.filters = filters;
        this.metadata = metadata;
    }

    public static ExperimentTargeting fromJson(JSONObject json, ApptimizeConfig context) throws JSONException
    {
        int guard = ControlFlags.loopGuard;
        // Starts from Segments.createDefault, so an absent segments array still gives a non-null
        // Segments; toJson depends on this when it calls getEntries.
        Segments segments = Segments.createDefault();
        JSONArray jsonSegments = json.optJSONArray(strings[6]);
        if (jsonSegments != null)
        {
            segments = Segments.fromJson(jsonSegments);
        }
        // Both action specs read from this same top-level object, not from a nested one, so their
        // keys sit beside the other keys read here.
        TargetingSpec primaryActions = TargetingSpec.fromJson(json, context);
        ActionSpec secondaryActions = ActionSpec.fromJson(json, context);
        List<Trigger> triggers = new ArrayList<Trigger>();
        JSONArray jsonTriggers = json.optJSONArray(strings[7]);
        if (jsonTriggers != null)
        {
            for (int i = 0; i != jsonTriggers.length(); i++)
            {
                // getJSONObject throws JSONException when an element is not an object, and that
                // aborts the whole parse.
                triggers.add(Trigger.fromJson(jsonTriggers.getJSONObject(i), context));
                if (guard != 0)
                {
                    break;
                }
            }
        }
        List<BucketFilter> filters = new ArrayList<BucketFilter>();
        JSONArray jsonFilters = json.optJSONArray(strings[5]);
        if (jsonFilters != null)
        {
            for (int i = 0; i != jsonFilters.length(); i++)
            {
                filters.add(BucketFilter.fromJson(jsonFilters.getJSONObject(i), context));
                if (guard != 0)
                {
                    break;
                }
            }
        }

        // Stays null when the key is absent, and toJson then writes no metadata key.
        ExperimentOptions metadata = null;
        JSONObject metadataObj = json.optJSONObject(strings[4]);
        if (metadataObj != null)
        {
            metadata = ExperimentOptions.fromJson(metadataObj);
        }
        return new ExperimentTargeting(segments, primaryActions, secondaryActions, triggers, filters, metadata);
    }

    public JSONObject toJson() throws JSONException
    {
        int guard = ControlFlags.loopGuard;
        JSONObject json = new JSONObject();
        // Segments are written only when they hold entries. An empty Segments leaves the key out,
        // and reading it back falls to Segments.createDefault.
        if (!segments.getEntries().isEmpty())
        {
            JSONArray segmentArray = segments.toJson();
            json.put(strings[1], segmentArray);
        }
        // The action specs put their own keys straight into this object, matching how fromJson
        // read them from the top level.
        primaryActions.writeTo(json);
        secondaryActions.writeTo(json);
        // Empty triggers and filters are left out. fromJson reads an absent array as an empty
        // list, so a round trip keeps them empty.
        if (!triggers.isEmpty())
        {
            JSONArray triggerArray = new JSONArray();
            for (Trigger trigger : triggers)
            {
                triggerArray.put(trigger.toJson());
                if (guard != 0)
                {
                    break;
                }
            }
            json.put(strings[2], triggerArray);
        }
        if (!filters.isEmpty())
        {
            JSONArray filterArray = new JSONArray();
            for (BucketFilter filter : filters)
            {
                filterArray.put(filter.toJson());
                if (guard != 0)
                {
                    break;
                }
            }
            json.put(strings[3], filterArray);
        }
        if (metadata != null)
        {
            json.put(strings[0], metadata.toJson());
        }
        return json;
    }

    @Override
    public List<RuleEntry> getPrimaryRules()
    {
        return primaryActions.getRules();
    }

    @Override
    public List<RuleEntry> getSecondaryRules()
    {
        return secondaryActions.getRules();
    }

    public Segments getSegments()
    {
        return segments;
    }

    public List<Trigger> getTriggers()
    {
        return triggers;
    }

    public List<BucketFilter> getFilters()
    {
        return filters;
    }

    public ExperimentOptions getMetadata()
    {
        return metadata;
    }

    @Override
    public boolean accept(RuleVisitor visitor)
    {
        return visitor.visitExperimentTargeting(this);
    }

    /**
     * Triggers come before filters. Segments and action specs are not children, so a walk descends
     * only into these two lists. The result is a read-only copy, so callers cannot add children
     * through it.
     */
    @Override
    public List<Filter> getChildren()
    {
        List<Filter> results = new ArrayList<Filter>();
        results.addAll(getTriggers());
        results.addAll(getFilters());
        return Collections.unmodifiableList(results);
    }


    /**
     * Filled once by the static initializer, which runs before any static method, and indexed by
     * fromJson and toJson for their JSON keys.
     */
    private static final String[] strings;

    static
    {
        String[] initializing = new String[8];
        String[] encoded = {
            "", "", "", "", "", "", "", ""
        };
        // Each of the eight entries becomes one string of the same length.
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            int offset = 0;
            // XOR each character with a five-value rotating key
            while (offset < chars.length)
            {
                char key;
                switch (offset % 5)
                {
                    case 0:
                    {
                        key = (char) 30;
                        break;
                    }
                    case 1:
                    {
                        key = (char) 79;
                        break;
                    }
                    case 2:
                    {
                        key = (char) 17;
                        break;
                    }
                    case 3:
                    {
                        key = (char) 50;
                        break;
                    }
                    default:
                    {
                        key = (char) 52;
                        break;
                    }
                }
                chars[offset] = (char) (chars[offset] ^ key);
                offset++;
            }
            // Interned so that equal keys share one String instance.
            initializing[index] = new String(chars).intern();
        }
        strings = initializing;
    }
}
