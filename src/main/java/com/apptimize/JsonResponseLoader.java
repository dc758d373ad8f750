/*
 * Property handler keyed by strings[0] that saves and restores an ExposureTracker's value store as
 * JSON. getValue serializes the current store with toJson, and apply swaps in a store rebuilt by
 * ValueStore.fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonResponseLoader extends PropertyHandler<JSONObject> {
    final ExposureTracker exposureTracker;
    private static final String[] strings = {decode(""), decode("")};

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String s) {
        // Each char is XORed with one of five masks chosen by its index mod 5; XOR undoes itself,
        // and the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    JsonResponseLoader(final ExposureTracker exposureTracker) {
        this.exposureTracker = exposureTracker;
    }

    @Override
    String getKey() {
        return strings[0];
    }

    @Override
    JSONObject getValue() throws JSONException {
        return exposureTracker.store.toJson();
    }

    @Override
    void apply(final JSONObject response) throws JSONException {
        // A null response is logged, and when RequestBody.guardFlag is zero the current store is
        // kept.
        if (response == null) {
            Log2.info(ExposureTracker.TAG, strings[1]);
            if(RequestBody.guardFlag == 0)return;
        }
        exposureTracker.store = ValueStore.fromJson(response);
    }
}
