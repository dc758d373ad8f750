/*
 * Builds each data channel as a ConnectionHandler for the given address. The listener and the
 * extra header pairs are passed through unchanged.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * The RequestFactory used when the app gives none: each channel talks HTTP to its address.
 */
class DefaultProduct implements RequestFactory {
    @Override
    public DataChannel createRequest(URI uri, ChannelListener callback, List<Pair<String, String>> headers) {
        return new ConnectionHandler(uri, callback, headers);
    }
}
