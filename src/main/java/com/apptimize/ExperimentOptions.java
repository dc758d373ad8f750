/*
 * Holds the ids, tag lists, overrides and properties that targeting reads, and moves them to and
 * from a JSON object. fromJson leaves every absent key null, and toJson writes only non-null
 * fields, so a round trip keeps the same set of keys. Lists read from JSON are unmodifiable, and
 * properties is built as a new HashMap.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options that experiment metadata sets for the SDK: ids, tags, overrides and properties (the URL
 * templates of the keys among them). A field left null is not set.
 */
public class ExperimentOptions {
    /**
     * All ids are null, but the lists and properties are empty rather than null. toJson on this
     * instance therefore writes four empty arrays and an empty properties object.
     */
    public static final ExperimentOptions DEFAULT = new ExperimentOptions(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    final Long userId;
    final Long deviceId;
    final Long sessionId;
    final Long variantId;
    final List<String> tags;
    final List<String> excludedTags;
    final List<String> includeTags;
    final List<String> overrides;
    final Map<String, String> properties;

    public ExperimentOptions(Long userId, Long deviceId, Long sessionId, Long variantId, List<String> tags,
            List<String> excludedTags, List<String> includeTags, List<String> overrides, Map<String, String> properties) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.variantId = variantId;
        this.tags = tags;
        this.excludedTags = excludedTags;
        this.includeTags = includeTags;
        this.overrides = overrides;
        this.properties = properties;
    }

    /**
     * Never returns null: unset properties give an empty map. When properties are set, the stored
     * map itself is returned.
     */
    public Map<String, String> getTemplates() {
        return properties != null ? properties : Collections.<String, String>emptyMap();
    }

    /**
     * An id that is present but cannot be read as a long throws JSONException and aborts the whole
     * parse.
     */
    public static ExperimentOptions fromJson(JSONObject json) throws JSONException {
        Map<String, String> properties = null;
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            properties = new HashMap<String, String>();
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String key = it.next();
                properties.put(key, props.getString(key));
            }
        }
        return new ExperimentOptions(optLong(json, "userId"), optLong(json, "deviceId"), optLong(json, "sessionId"),
                optLong(json, "variantId"), optList(json, "tags"), optList(json, "excludedTags"),
                optList(json, "includeTags"), optList(json, "overrides"), properties);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("userId", userId);
        json.putOpt("deviceId", deviceId);
        json.putOpt("sessionId", sessionId);
        json.putOpt("variantId", variantId);
        putList(json, "tags", tags);
        putList(json, "excludedTags", excludedTags);
        putList(json, "includeTags", includeTags);
        putList(json, "overrides", overrides);
        if (properties != null) {
            json.put("properties", new JSONObject(properties));
        }
        return json;
    }

    private static Long optLong(JSONObject json, String key) throws JSONException {
        // Uses has() instead of optLong so that a missing key gives null instead of 0, keeping an
        // unset id apart from an id of 0.
        return json.has(key) ? Long.valueOf(json.getLong(key)) : null;
    }

    /**
     * A missing key, or a value that is not an array, gives null. An empty array gives an empty
     * unmodifiable list.
     */
    private static List<String> optList(JSONObject json, String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Skips null lists so that the key stays absent and fromJson reads it back as null. An empty
     * list still writes [].
     */
    private static void putList(JSONObject json, String key, List<String> list) throws JSONException {
        if (list != null) {
            json.put(key, new JSONArray(list));
        }
    }
}
