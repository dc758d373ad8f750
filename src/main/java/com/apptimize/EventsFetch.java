/*
 * A ConfigFetch that adds nothing of its own, built from the fetcher, an auth value and a URL.
 */
package com.apptimize;

/**
 * Fetches the JSON list of events and keeps it in the fetcher's store under its address.
 */
class EventsFetch extends ConfigFetch {
    EventsFetch(ConfigFetcher fetcher, String auth, String url) {
        super(fetcher, auth, url);
    }
}
