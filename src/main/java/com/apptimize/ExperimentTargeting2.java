package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentTargeting2
        implements ExperimentNode, Filter
{
    private final Segments segments;
    private final PrimaryActions2 primaryActions;
    private final SecondaryActions secondaryActions;
    private final List<Trigger2> triggers;
    private final List<Filter2> filters;
    private final ExperimentOptions metadata;

    private ExperimentTargeting2(Segments segments, PrimaryActions2 primaryActions, SecondaryActions secondaryActions, List<Trigger2> triggers, List<Filter2> filters, ExperimentOptions metadata)
    {
        this.segments = segments;
        this.primaryActions = primaryActions;
        this.secondaryActions = secondaryActions;
        this.triggers = triggers;
        this.filters = filters;
        this.metadata = metadata;
    }

    public static ExperimentTargeting2 fromJson(JSONObject json, ExecutionContext context)
    {
        int guard = ControlFlags.loopGuard;
        Segments segments = Segments.createDefault();
        JSONArray jsonSegments = json.optJSONArray(strings[6]);
        if (jsonSegments != null)
        {
            segments = Segments.fromJson(jsonSegments);
        }
        PrimaryActions2 primaryActions = PrimaryActions2.fromJson(json, context);
        SecondaryActions secondaryActions = SecondaryActions.fromJson(json, context);
        List<Trigger2> triggers = new ArrayList<Trigger2>();
        JSONArray jsonTriggers = json.optJSONArray(strings[7]);
        if (jsonTriggers != null)
        {
            for (int i = 0; i != jsonTriggers.length(); i++)
            {
                triggers.add(Trigger2.fromJson(jsonTriggers.getJSONObject(i), context));
                if (guard != 0)
                {
                    break;
                }
            }
        }
        List<Filter2> filters = new ArrayList<Filter2>();
        JSONArray jsonFilters = json.optJSONArray(strings[5]);
        if (jsonFilters != null)
        {
            for (int i = 0; i != jsonFilters.length(); i++)
            {
                filters.add(Filter2.fromJson(jsonFilters.getJSONObject(i), context));
                if (guard != 0)
                {
                    break;
                }
            }
        }

        ExperimentOptions metadata = null;
        JSONObject metadataObj = json.optJSONObject(strings[4]);
        if (metadataObj != null)
        {
            metadata = ExperimentOptions.fromJson(metadataObj);
        }
        return new ExperimentTargeting2(segments, primaryActions, secondaryActions, triggers, filters, metadata);
    }

    public JSONObject toJson()
    {
        int guard = ControlFlags.loopGuard;
        JSONObject json = new JSONObject();
        if (!segments.getEntries().isEmpty())
        {
            JSONArray segmentArray = segments.toJson();
            json.put(strings[1], segmentArray);
        }
        primaryActions.writeTo(json);
        secondaryActions.writeTo(json);
        if (!triggers.isEmpty())
        {
            JSONArray triggerArray = new JSONArray();
            for (Trigger2 trigger : triggers)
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
            for (Filter2 filter : filters)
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
    public List<Assignment> getPrimaryTargets()
    {
        return primaryActions.getAssignments();
    }

    @Override
    public List<Assignment> getSecondaryTargets()
    {
        return secondaryActions.getAssignments();
    }

    public Segments getSegments()
    {
        return segments;
    }

    public List<Trigger2> getTriggers()
    {
        return triggers;
    }

    public List<Filter2> getFilters()
    {
        return filters;
    }

    public ExperimentOptions getMetadata()
    {
        return metadata;
    }

    @Override
    public boolean accept(FilterVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<Filter> getChildren()
    {
        List<Filter> results = new ArrayList<Filter>();
        results.addAll(getTriggers());
        results.addAll(getFilters());
        return Collections.unmodifiableList(results);
    }


    private static final String[] strings;

    static
    {
        String[] initializing = new String[8];
        String[] encoded = {
            "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            int offset = 0;
            // XOR each character with a five-value rotating key; the first character is decoded before the length is checked
            do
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
            while (offset < chars.length);
            initializing[index] = new String(chars).intern();
        }
        strings = initializing;
    }
}
