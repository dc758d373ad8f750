/*
 * Splits users into a fixed number of buckets by the CRC32 of a seed joined with one attribute's
 * value, so the same value always lands in the same bucket. The filter reads and writes itself as
 * JSON and exposes its targetings as child filters for rule visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A split of users into buckets by the hash of one attribute; its targetings each take a range of buckets.
 */
public class BucketFilter implements Filter {
    private final String attribute;
    private final String seed;
    private final int buckets;
    private final List<ExperimentTargeting> targetings;

    public BucketFilter(String attribute, String seed, int buckets, List<ExperimentTargeting> targetings) {
        this.attribute = attribute;
        this.seed = seed;
        this.buckets = buckets;
        // Copied and wrapped, so later changes to the caller's list do not reach this filter.
        this.targetings = Collections.unmodifiableList(new ArrayList<ExperimentTargeting>(targetings));
    }

    public static BucketFilter fromJson(JSONObject json, ApptimizeConfig config) throws JSONException {
        List<ExperimentTargeting> targetings = new ArrayList<ExperimentTargeting>();
        // A missing "targetings" array means no targetings and a missing "seed" reads as an empty
        // string, while "attribute" and "buckets" are required.
        JSONArray array = json.optJSONArray("targetings");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                targetings.add(ExperimentTargeting.fromJson(array.getJSONObject(i), config));
            }
        }
        return new BucketFilter(json.getString("attribute"), json.optString("seed"), json.getInt("buckets"), targetings);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("attribute", attribute).put("seed", seed).put("buckets", buckets);
        // An empty targetings list is left out of the JSON, and fromJson reads its absence back as
        // empty.
        if (!targetings.isEmpty()) {
            JSONArray array = new JSONArray();
            for (ExperimentTargeting targeting : targetings) {
                array.put(targeting.toJson());
            }
            json.put("targetings", array);
        }
        return json;
    }

    /** The bucket of the value, or null when this filter does not split by the named attribute. */
    public Integer resolveId(String attributeName, String attributeValue) {
        // A bucket count of zero or less would make the modulo throw, so it also yields null.
        if (attributeValue == null || !attribute.equals(attributeName) || buckets <= 0) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update((seed + attributeValue).getBytes());
        // getValue is an unsigned 32-bit checksum held in a long, so the remainder falls in 0 to
        // buckets-1; a checksum of 4000000005 with 100 buckets gives bucket 5.
        return (int) (crc.getValue() % buckets);
    }

    @Override
    public boolean accept(RuleVisitor visitor) {
        return visitor.visitFilter(this);
    }

    @Override
    public List<Filter> getChildren() {
        // Each targeting is a Filter, so the copy can be visited like any other child.
        return new ArrayList<Filter>(targetings);
    }
}
