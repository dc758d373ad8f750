package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {
    DataChannel createRequest(URI uri, ResultCallback2 callback, List<Pair<String, String>> headers);
}
