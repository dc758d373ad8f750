/*
 * parse never reads the stream and always returns null.
 */
package com.apptimize;

import java.io.InputStream;

/**
 * Request whose caller only keeps the connection (ConfigFetcher.requestSync); the body is left unread.
 */
class ConnectionFetch extends FetchRequest<String> {
    final ConfigFetcher fetcher;

    ConnectionFetch(ConfigFetcher fetcher, String auth, String url) {
        super(url, auth);
        this.fetcher = fetcher;
    }

    @Override
    String parse(InputStream in) {
        return null;
    }
}
