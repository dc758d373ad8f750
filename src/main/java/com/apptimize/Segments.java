/*
 * Converts bucket ranges in both directions between a JSON array of two-element arrays and an
 * unmodifiable list of SegmentRange, keeping their order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bucket ranges of a targeting, read from and written as [start, end] pairs.
 */
public class Segments {
    private final List<SegmentRange> entries;

    private Segments(List<SegmentRange> entries) {
        // The list is wrapped, not copied. The private constructor only receives fresh lists from
        // the factories, so the ranges can't change after construction.
        this.entries = Collections.unmodifiableList(entries);
    }

    public static Segments createDefault() {
        // An empty list, which toJson writes as [].
        return new Segments(new ArrayList<SegmentRange>());
    }

    public static Segments fromJson(JSONArray json) throws JSONException {
        List<SegmentRange> entries = new ArrayList<SegmentRange>();
        for (int i = 0; i < json.length(); i++) {
            // Each item must be an array, and only its first two ints are read, so [[0, 50], [50,
            // 100, 7]] gives ranges 0-50 and 50-100. A missing or non-number entry throws
            // JSONException.
            JSONArray pair = json.getJSONArray(i);
            entries.add(new SegmentRange(pair.getInt(0), pair.getInt(1)));
        }
        return new Segments(entries);
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (SegmentRange range : entries) {
            json.put(new JSONArray().put(range.getStart()).put(range.getEnd()));
        }
        return json;
    }

    public List<SegmentRange> getEntries() {
        return entries;
    }
}
