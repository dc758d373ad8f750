/*
 * A request body that writes a set of reported ids and the experiment filters that have both a
 * first and a last id. The constructor copies the builder's ids into an unmodifiable set and its
 * filters into a list, so later additions to the builder's collections do not reach the payload.
 * writeFields writes the ids first, then gathers the qualifying filters into an array that is
 * added under payloadKey only when it is not empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportedIdsPayload extends RequestBody {
    private static final String payloadKey;
    private final List<ExperimentFilter> entries;
    private final Set<Long> reportedIds;

    // The key is kept XOR-masked and unmasked when the class loads.
    static {
        payloadKey = unmask("");
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static ExperimentQueryBuilder<?> create() {
        return new ExtendedBuilder(PayloadType.REPORTED_IDS);
    }

    protected ReportedIdsPayload(ExperimentQueryBuilder<?> data) {
        super(data);
        // The HashSet drops duplicate ids, so ids 5, 5 and 7 become two entries. Its iteration
        // order, and so the order of the JSON array, need not follow insertion order.
        this.reportedIds = Collections.unmodifiableSet(new HashSet<>(data.ids));
        this.entries = new ArrayList<>(data.filters);
    }

    @Override
    protected void writeFields(JSONObject payload) throws JSONException {
        int flowGuard = RequestBody.flowGuard;
        writeReportedIds(payload);
        JSONArray array = new JSONArray();
        for (ExperimentFilter entry : this.entries) {
            // A filter whose first or last id is -1 is skipped; for example, first 10 and last -1
            // is left out.
            if (entry.getFirstId() != -1L && entry.getLastId() != -1L) {
                array.put(entry.toJson());
            }
            if (flowGuard != 0) {
                break;
            }
        }
        // When no filter qualifies, the key is omitted entirely rather than written as an empty
        // array.
        if (array.length() > 0) {
            payload.put(payloadKey, array);
        }
    }

    protected void writeReportedIds(JSONObject payload) throws JSONException {
        // Called first by writeFields and can be overridden. The array is built from the
        // unmodifiable set, so its order is the set's iteration order.
        payload.put("", new JSONArray(this.reportedIds));
    }
}
