/*
 * Holds one fixed set of changes, actions and events, plus an ordered, mutable list of nested
 * styles. resolveFor is applied node by node going down the tree. At each node it picks the first
 * matching style and builds a fresh state that carries that style's content and the styles still
 * in force. applyTo then writes the resolved changes onto an Android view through a ValueResolver,
 * keeping each property's first-seen value in a map the caller owns.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The visual state of a view from a visual variant: the property changes, actions and events for the
 * views its selector matches, and the styles (states with their own selectors) that apply to the
 * views below. The tree's root state holds the styles of every screen, under a style version.
 */
class ViewState {
    private final ComponentNode selector;
    /**
     * Also returned by getStyleVersion, so this one number serves as both the state id and the
     * style version.
     */
    private final Integer stateId;
    private final Map<String, Object> changes;
    private final List<ActionListener> actions;
    private final List<ViewEvent> events;
    /**
     * The only mutable part of a state; it is filled by setStyles or by resolveFor on a fresh
     * state, and searched in list order.
     */
    private final List<ViewState> styles = new ArrayList<>();

    ViewState(ComponentNode selector, Integer stateId, Map<String, Object> changes,
              List<ActionListener> actions, List<ViewEvent> events) {
        this.selector = selector;
        this.stateId = stateId;
        this.changes = changes;
        this.actions = actions;
        this.events = events;
    }

    /**
     * The null selector means this state never matches as a style; its other collections are the
     * shared immutable empties, while styles is still a fresh list that resolveFor can add to.
     */
    static ViewState empty() {
        return new ViewState(null, null, Collections.<String, Object>emptyMap(),
                Collections.<ActionListener>emptyList(), Collections.<ViewEvent>emptyList());
    }

    /**
     * A state that holds only nested styles still counts as non-empty.
     */
    boolean isEmpty() {
        return changes.isEmpty() && actions.isEmpty() && events.isEmpty() && styles.isEmpty();
    }

    List<ActionListener> getActions() {
        return actions;
    }

    List<ViewEvent> getEvents() {
        return events;
    }

    Integer getStateId() {
        return stateId;
    }

    Integer getStyleVersion() {
        return stateId;
    }

    /**
     * Replaces the list rather than appending to it; the elements are copied into this state's own
     * list, so later changes to the argument list do not reach it.
     */
    @SuppressWarnings("unchecked")
    void setStyles(List styles) {
        this.styles.clear();
        this.styles.addAll(styles);
    }

    /**
     * The state of the view at the given node: that of the first style whose selector matches the node
     * (its attributes, or else the view's properties), with the styles that go on applying below it.
     */
    ViewState resolveFor(ComponentNode node, ValueProvider properties) {
        // The first match wins, so an earlier style takes precedence over a later one that also
        // matches.
        ViewState match = null;
        for (ViewState style : styles) {
            if (style.matches(node, properties)) {
                match = style;
                break;
            }
        }
        // The resolved state drops the selector, so it never matches as a style itself; it shares
        // the matched style's map and lists rather than copying them.
        ViewState resolved = match == null ? empty()
                : new ViewState(null, match.stateId, match.changes, match.actions, match.events);
        // The match's own nested styles go first so they are tried before the inherited ones
        // further down: with styles [A, B] and a node matching B, the result has B's changes and
        // styles B.styles, then A, then B.
        if (match != null) {
            resolved.styles.addAll(match.styles);
        }
        // Every style of this level, the matched one included, stays in force for descendants,
        // even when nothing matched.
        resolved.styles.addAll(styles);
        return resolved;
    }

    private boolean matches(ComponentNode node, ValueProvider properties) {
        // A state without a selector, such as an empty or resolved one, never matches.
        if (selector == null) {
            return false;
        }
        // Every selector attribute must agree, so a selector with no attributes matches any node.
        for (Map.Entry<String, Object> entry : selector.getAttributes().entrySet()) {
            // The node's own attribute wins over the property provider even when its value is
            // null; with no provider, an attribute the node lacks compares as null.
            Object actual = node.getAttributes().containsKey(entry.getKey()) ? node.getAttributes().get(entry.getKey())
                    : properties == null ? null : properties.get(entry.getKey());
            if (!JsonUtils.jsonEquals(ComponentNode.numberValue(entry.getValue()), ComponentNode.numberValue(actual))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the changes on the view, through the keys the resolver has for its class; the value each
     * property had before its first change is kept in originals.
     */
    void applyTo(View view, ValueResolver resolver, Map<ResolverKey<?, ?, ?>, Object> originals) {
        // A null view is a silent no-op.
        if (view == null) {
            return;
        }
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            ResolverKey<?, ?, ?> key = resolver.find(view, change.getKey());
            // A change the resolver has no key for is logged at debug level and skipped.
            if (key == null) {
                Log2.debug(ViewBinder.logTag, change.getKey());
                continue;
            }
            try {
                // Only the first read is kept, so after several states are applied in turn the map
                // still holds the value from before any change; if the read throws, the write for
                // that key is skipped too.
                if (!originals.containsKey(key)) {
                    originals.put(key, key.read(view));
                }
                key.write(view, change.getValue());
            } catch (JSONException | ResolveException e) {
                Log2.warning(ViewBinder.logTag, key.describe(), e);
            }
        }
    }
}
