/*
 * Binds one Android View, held weakly, into a tree of BindingNodes. It resolves a ViewState from
 * its ViewSource and applies it: child states first, then the observed actions, then the values
 * written onto the view. It also re-writes hooked property values, kept in hookValues, when the
 * view's current value differs. It serializes the view, its attributes and its children to JSON.
 * The applying flag and the hooked set are shared between the apply paths and markHooked, so that
 * writes made by the binder itself don't trigger another refresh of the same property.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder implements BindingNode {
    static final String logTag = ViewBinder.class.getSimpleName();

    /**
     * Every method that needs the view checks get() for null and returns an empty result, or does
     * nothing, once the view has been collected.
     */
    private final WeakReference<View> viewRef;
    private ViewSource source;
    /**
     * The child position within the parent, as passed from collectChildren; createKey folds it
     * into this view's key.
     */
    private Integer index;
    private final BindingContext context;
    /**
     * Set by freeze: update then keeps the old source and index, and refreshIfNeeded skips this
     * node unless willReset is true.
     */
    private boolean locked;
    final ValueResolver attributeReader;

    // Values set on hooked properties of the view
    Map<ResolverKey<?, ?, ?>, Object> hookValues;

    /**
     * Holds the state id of the last state that applyState finished applying.
     */
    private Integer stateId = null;

    private final ActivityTaskRunner scheduler;
    private final ViewObserver observer;
    private List<BindingNode> children;
    ViewState state;
    private List<ViewEvent> events = new ArrayList<>();
    /**
     * True while applyTo or applyChanges writes to the view, so markHooked ignores setter calls
     * made during those writes.
     */
    boolean applying = false;

    /**
     * Holds the properties currently inside markHooked, which stops the same property from
     * re-entering; each entry is removed in a finally block.
     */
    private Set<ResolverKey<?, ?, ?>> hooked = new HashSet<>();

    /**
     * Reader, scheduler and observer are taken from the context once. The node starts with no
     * children and an empty state, so a first refresh that also resolves an empty state applies
     * nothing.
     */
    public ViewBinder(View view, ViewSource source, Integer index, BindingContext context) {
        viewRef = new WeakReference<>(view);
        this.source = source;
        this.index = index;
        locked = false;
        hookValues = new HashMap<>();
        this.context = context;
        this.attributeReader = context.attributeReader();
        this.scheduler = context.scheduler();
        this.observer = context.observer();
        this.children = new ArrayList<>();
        this.state = ViewState.empty();
        if (BindingContext.flag) Log2.debugFlag++;
    }

    @Override
    public void refresh() {
        // The state is applied before the children are re-collected, so this refresh pass reaches
        // the previous child list.
        refreshState();
        children = collectChildren();
    }

    @Override
    public void update(ViewSource source, Integer index) {
        // When frozen, the new source and index are dropped, but the state is still recomputed
        // from the kept source.
        if (!locked) {
            this.source = source;
            this.index = index;
        }
        refreshState();
    }

    @Override
    public void freeze() {
        locked = true;
    }

    private ViewState computeState() {
        View view = viewRef.get();
        if (view == null) return ViewState.empty();
        // Resolves the source's state for this view's key, with a resolver that sees both the
        // reader and the current hookValues.
        return this.source.getState().resolveFor(createKey(view), new ViewPropertyResolver(this.attributeReader, view, this.hookValues));
    }

    @Override
    public void refreshState() {
        applyState(computeState());
    }

    private void applyState(ViewState newState) {
        // Only the case where both the old and new states are empty is skipped; an empty state
        // replacing a non-empty one still goes through the full apply.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }
        DebugLog.trace(strings[25] + this.index + strings[23] + state.getActions().size(), viewRef.get());
        // The new state is stored before the children refresh, so getState() already returns it
        // during that pass.
        state = newState;
        // first, run the child modifiers
        for (BindingNode child : children) {
            child.refreshState();
            if (BindingContext.flag) break;
        }

        // next, run our actions
        for (ActionListener action : state.getActions()) {
            DebugLog.traceAction(strings[24], action);
            observer.observe(action.getTarget());
            if (BindingContext.flag) break;
        }
        applying = true;
        // The finally block resets applying even if applyTo throws, so markHooked does not stay
        // disabled.
        try {
            state.applyTo(viewRef.get(), attributeReader, hookValues);
        } finally {
            applying = false;
        }
        // The events are replaced for dispatchEnter and dispatchExit; stateId is recorded only
        // after the apply and the layout watch.
        events = state.getEvents();
        watchLayout();
        stateId = newState.getStateId();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    protected List<BindingNode> collectChildren() {
        // Each call builds fresh child nodes through the context for every tracked direct child,
        // passing the child index. A view that is not a ViewGroup, or one that has been collected,
        // yields an empty list.
        List<BindingNode> viewSources = new ArrayList<>();
        View viewRoot = viewRef.get();
        if (viewRoot == null) {
            return viewSources;
        }
        if (viewRoot instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)viewRoot;
            for (int i = 0, iSize = parent.getChildCount(); i < iSize; i++) {
                View child = parent.getChildAt(i);
                if (!context.shouldTrack(child) && !BindingContext.flag) {
                    continue;
                }
                BindingNode source = context.createChild(child, this, i);
                viewSources.add(source);
                if (BindingContext.flag) break;
            }
        }
        return viewSources;
    }

    /**
     * Re-load the child nodes below this one, then refresh the previous children
     * that are no longer part of the tree.
     */
    @Override
    public void reloadChildren() {
        // The set holds every node of the newly built subtree, but not this node. Old nodes not in
        // it re-apply all their hooked values; frozen old nodes are skipped because willReset is
        // false.
        List<BindingNode> old = children;
        children = collectChildren();

        Set<ViewSource> target = new HashSet<>();
        collectDescendants(target);
        for (BindingNode source : old) {
            source.refreshIfNeeded(false, target);
            if (BindingContext.flag) break;
        }
    }

    @Override
    public void collectDescendants(Set<ViewSource> target) {
        // Depth-first: each child is added, then its own descendants, so the set covers the whole
        // subtree below this node.
        for (BindingNode child : children) {
            target.add(child);
            child.collectDescendants(target);
            if (BindingContext.flag) break;
        }
    }

    private JSONObject buildJson() throws JSONException {
        // Asserts that the scheduler has started before the view is read.
        scheduler.assertStarted();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        // Get the view's basic attribute values
        JSONObject viewData = describeView(view);
        // Collect any defined attribute values for this view
        JSONArray attributes = this.attributeReader.getViewData(view);

        // Mutates the attribute objects in place, so the same array stored below already carries
        // the reported values.
        applyAttributes(view, attributes);

        // Log views that have no defined attributes
        if (attributes.length() == 0) {
            Log2.verboseAltTag(logTag, strings[14] + view.getClass().getName());
        }

        // Collect all view children recursively
        JSONArray viewChildren = new JSONArray();
        for (ViewSource provider : children) {
            // Each child serializes itself, which recurses through the subtree.
            viewChildren.put(provider.toJson());
            if (BindingContext.flag) break;
        }

        viewData.put(strings[15], viewChildren);
        viewData.put(strings[16], attributes);

        return viewData;
    }

    private void applyAttributes(View view, JSONArray attributes) throws JSONException {
        // Report the hooked value of each attribute, or its original value if it is not hooked
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            // getString throws JSONException when an attribute lacks its name field, which aborts
            // the whole buildJson call.
            ResolverKey<?, ?, ?> key = this.attributeReader.find(view, attribute.getString(strings[17]));
            Object value;
            if (this.hookValues.containsKey(key)) {
                value = this.hookValues.get(key);
                if (BindingContext.flag) value = attribute.get(strings[18]);
            } else {
                value = attribute.get(strings[18]);
            }
            attribute.put(strings[19], value);
            if (BindingContext.flag) break;
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<ComponentNode> getViewPath() {
        View view = viewRef.get();

        if (view == null) {
            return new ArrayList<>();
        }

        // Appends this view's key to the source's path, so the result ends with this node. A
        // collected view gives an empty path.
        List<ComponentNode> result = source.getViewPath();
        result.add(createKey(view));
        return result;
    }

    protected ComponentNode createKey(View view) {
        // The key comes from the runtime class, a fixed string and the index, so two sibling views
        // of the same class differ only by index.
        return ComponentFactory.create(view.getClass(), strings[13], index);
    }

    private JSONObject describeView(View view) throws JSONException {
        JSONObject attributes;
        Point offset = ViewMetrics.getScrollOffset(view);
        attributes = new JSONObject();
        // Left and top include the scroll offset from ViewMetrics. The clipChildren value is added
        // only for a ViewGroup on API 18 (JELLY_BEAN_MR2) or later.
        attributes.put(strings[4], view.getLeft() + offset.x);
        attributes.put(strings[10], view.getClass().getName());
        attributes.put(strings[3], ComponentNode.serializePath(getViewPath()));
        attributes.put(strings[2], getClickEvents(view));
        attributes.put(strings[7], buildTouchInfo(view));
        attributes.put(strings[1], view.getWidth());
        attributes.put(strings[6], view.getTop() + offset.y);
        attributes.put(strings[9], view.getHeight());
        attributes.put(strings[8], ViewMetrics.getDepth(view));
        if (view instanceof ViewGroup) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                attributes.put(strings[5], ViewGroupUtils.isClipChildren((ViewGroup) view));
            }
        }
        return attributes;
    }

    private JSONObject buildTouchInfo(View view) throws JSONException {
        return new ScrollPositionJson(this, view);
    }

    /**
     * @return The events supported by this view
     */
    protected JSONArray getClickEvents(View view) {
        // Holds one entry when the view is clickable, and is empty otherwise.
        JSONArray eventList = new JSONArray();

        // Currently, we only support clicks
        if (view.isClickable()) {
            eventList.put(strings[22]);
        }

        return eventList;
    }

    @Override
    public void refreshIfNeeded(boolean willReset, Set<ViewSource> target) {
        // A frozen node and its whole subtree are skipped unless willReset is true. Nodes in
        // target are left alone, others re-apply their hooks, and the children are always visited
        // with willReset false.
        if (locked && !willReset) return;
        if (!target.contains(this)) {
            applyAllChanges();
        }
        for (ViewSource source : children) {
            source.refreshIfNeeded(false, target);
            if (BindingContext.flag) break;
        }
    }

    private void applyAllChanges() {
        // An empty exclusion set means every hooked value is checked.
        applyChanges(Collections.<ResolverKey>emptySet());
    }

    /**
     * @param exclude a set of properties to be skipped by this pass
     */
    private void applyChanges(Collection<ResolverKey> exclude) {
        // Asserts the main thread before the view is read or written.
        scheduler.assertMainThread();
        View view = this.viewRef.get();

        if (view == null) {
            return;
        }

        // The previous flag is saved and restored, rather than cleared, so a call made while
        // applyState is running does not end its applying period early.
        boolean old = applying;
        applying = true;
        try {
            if (hookValues.isEmpty()) {
                // Returning here still runs the finally block, which restores applying.
                return;
            }
            for (Map.Entry<ResolverKey<?, ?, ?>, Object> hookValue : hookValues.entrySet()) {
                ResolverKey key = hookValue.getKey();
                if (exclude.contains(key) && !BindingContext.flag) {
                    continue;
                }

                // changed starts as true, so if reading the current value throws, the hooked value
                // is written anyway. Equal values, as judged by jsonEquals, are not written.
                boolean changed = true;
                try {
                    Object currentValue = key.read(view);
                    changed = !JsonUtils.jsonEquals(currentValue, hookValue.getValue());
                } catch (ResolveException e) {
                    Log2.warning(logTag, strings[21] + key.getName(), e);
                } catch (JSONException e) {
                    Log2.warning(logTag, strings[20] + key.getName(), e);
                }
                if (changed) {
                    key.write(view, hookValue.getValue());
                }
                if (BindingContext.flag) return;
            }
        } finally {
            applying = old;
        }
    }

    /**
     * Schedule a task for a hooked property that was changed on the view.
     */
    private void postChange(final ResolverKey property) {
        // Throws when called off the main thread, and returns early for a property with no stored
        // hooked value.
        if (!DeviceInfo.isMainThread()) {
            throw new IllegalStateException(strings[0]);
        }
        if (!hookValues.containsKey(property)) {
            return;
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Runs the collect task inline for this binder, property and view.
        scheduler.runInline(new ViewPropertyCollectTask(this, property, view));
    }

    private void watchLayout() {
        final View subject = viewRef.get();
        if (subject == null) {
            return;
        }
        // Posts a new ViewUpdateTask to the view on every applyState call that is not skipped.
        scheduler.postToView(subject, new ViewUpdateTask(this, subject));
    }

    @Override
    public void markHooked(final ResolverKey property, Method setter) {
        // Returns while the binder is applying, or while the same property is already being
        // handled. The setter is registered only when FeatureFlags.enabled is set; postChange then
        // runs before the state is refreshed.
        if (this.applying) return;
        if (this.hooked.contains(property)) return;
        try {
            this.hooked.add(property);
            if (FeatureFlags.enabled) {
                HookRegistry.register(property, setter);
            }
            postChange(property);
            this.refreshState();
        } finally {
            this.hooked.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void dispatchEnter() {
        // Observes the targets of events of the entering type from the last applied state;
        // dispatchExit does the same for the exiting type.
        for (ViewEvent event : events) {
            if (event.getType().equals(strings[11])) {
                observer.observe(event.getTarget());
            }
            if (BindingContext.flag) break;
        }
    }

    @Override
    public void dispatchExit() {
        for (ViewEvent event : events) {
            if (event.getType().equals(strings[12])) {
                observer.observe(event.getTarget());
            }
            if (BindingContext.flag) break;
        }
    }

    /**
     * Built once when the class loads; each method refers to its entries by a fixed index.
     */
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
    });

    // XOR-decodes the string table of this class
    private static String[] decode(String[] encoded) {
        // Each character is masked by its position mod 5, restarting for every string, and the
        // results are interned. For example, index 6 gives 6 % 5 = 1, which selects the second
        // case.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
