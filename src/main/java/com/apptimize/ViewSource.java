/*
 * Callers read a source's state and component path, dump it with toJson, which may throw
 * JSONException, and call refreshIfNeeded with a reset flag and a set of sources.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in the bound view tree: the visual state that applies below it, its path of components,
 * its JSON dump.
 */
interface ViewSource {
    ViewState getState();

    List<ComponentNode> getViewPath();

    JSONObject toJson() throws JSONException;

    void refreshIfNeeded(boolean willReset, Set<ViewSource> target);
}
