/*
 * Creates a DataChannel for a URI from a channel listener and a list of header name/value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {
    DataChannel createRequest(URI uri, ChannelListener callback, List<Pair<String, String>> headers);
}
