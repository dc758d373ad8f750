/*
 * Downloads a JSON object and keeps only its top-level names, ignoring their values. It caches the
 * resulting set in the fetcher's store under the request URL, then returns it.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Fetches, without authorization, a JSON object whose names are the keys.
 */
class KeysFetch extends FetchRequest<Set<String>> {
    final ConfigFetcher fetcher;

    KeysFetch(ConfigFetcher fetcher, String url) {
        super(url, null);
        this.fetcher = fetcher;
    }

    @Override
    Set<String> parse(InputStream in) {
        JSONObject json = fetcher.parseJson(in);
        // Input that cannot be parsed yields null and leaves the store untouched.
        if (json == null) {
            return null;
        }
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        // The set is stored before it is returned, so later lookups by URL see the same set the
        // caller gets.
        fetcher.store.put(url, keys);
        return keys;
    }
}
