/*
 * Base for typed requests; each subclass supplies parse, which turns the response stream into a T.
 */
package com.apptimize;

import java.io.InputStream;

/**
 * One request that ConfigFetcher sends: its name for the log, address, authorization header, optional body,
 * and how its answer is read.
 */
abstract class FetchRequest<T> {
    final String name;
    final String url;
    final String header;
    String body;

    FetchRequest(String url, String header) {
        // Taken from the runtime subclass, so each concrete request logs under its own class name.
        this.name = getClass().getSimpleName();
        this.url = url;
        this.header = header;
    }

    abstract T parse(InputStream in);
}
