/*
 * parse reads the body as JSON and stores it under the request address before returning, so a
 * later "not modified" answer can fall back on it.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Fetches a JSON document and keeps it in the fetcher's store under its address.
 */
class ConfigFetch extends FetchRequest<JSONObject> {
    final ConfigFetcher fetcher;

    ConfigFetch(ConfigFetcher fetcher, String auth, String url) {
        super(url, auth);
        this.fetcher = fetcher;
    }

    @Override
    JSONObject parse(InputStream in) {
        JSONObject json = fetcher.parseJson(in);
        fetcher.store.put(url, json);
        return json;
    }
}
