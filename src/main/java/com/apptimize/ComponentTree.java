/*
 * Tracks every activity, fragment and popup on screen as a Component keyed weakly by that object,
 * and binds or unbinds its views as lifecycle callbacks and hooks report changes. An activity gets
 * a component when it is created and is bound when the runner reports the resumed one. A fragment
 * is bound once its view is ready and dropped when it stops, and a popup is keyed by its event.
 * Value-set and child-change hooks reach a view's binder through the BindingContext, and new
 * styles reset rootState before StyleUpdateTask spreads them.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bound screens of the app: a component for each activity, fragment and popup shown, its views
 * bound to the visual styles (ViewState) of the running variants, kept up to date through the
 * lifecycle and the method hooks.
 */
class ComponentTree implements ViewObserver, ValueHook, InterceptorConfig, FragmentLifecycleListener {
    static final String TAG = ComponentTree.class.getSimpleName();

    final ActivityTaskRunner activityMonitor;
    final ScreenshotTracker screenTracker;
    final BindingContext context;
    final ViewEventListener viewListener = new ViewBindingListener(this, null);
    volatile ViewState rootState = ViewState.empty();
    private final ViewObserver observer;
    /**
     * Keys are the activity, the fragment or the popup event; the keys are weak, so the map itself
     * does not keep those objects alive.
     */
    private final Map<Object, Component> components = Collections.synchronizedMap(new WeakHashMap<Object, Component>());
    final Set<Object> fragmentRegistry = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<Object, Boolean>()));
    /**
     * True between start and stop, false after stop, and absent again after a new create.
     */
    final Map<Object, Boolean> fragmentVisibility = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    boolean visibilityRequired;
    private volatile String currentKey;

    ComponentTree(ValueResolver resolver, ActivityTaskRunner runner, ScreenshotTracker screens, ViewObserver observer) {
        this.activityMonitor = runner;
        this.screenTracker = screens;
        this.observer = observer;
        this.context = new BindingContext(resolver, runner, this);
        // Registered as the resolver's hook so that onValueSet hears about property sets.
        resolver.setHook(this);
    }

    ActivityCallbacks lifecycleCallbacks() {
        return new ActivityLifecycleAdapter(this);
    }

    /** New styles, applied on the next activity unless newer ones come first. */
    void updateStyles(Integer version, List<ViewState> styles) {
        // The root state is replaced by an empty one that carries only the version before the task
        // runs, so no earlier styles remain in it.
        rootState = new ViewState(null, version, Collections.<String, Object>emptyMap(),
                Collections.<ActionListener>emptyList(), Collections.<ViewEvent>emptyList());
        new StyleUpdateTask(this, version, styles).run();
    }

    Collection<Component> getComponents() {
        // Iterating a synchronized map needs its lock, and the copy lets callers walk the
        // components without holding it.
        synchronized (components) {
            return new ArrayList<>(components.values());
        }
    }

    String getCurrentKey() {
        return currentKey;
    }

    /** The JSON dump of every bound component. */
    JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Component component : getComponents()) {
            json.put(component.toJson());
        }
        return json;
    }

    void handleCreated(Activity activity) {
        // The decor view is the root, so the whole window is bound; the path element is just the
        // activity's class.
        components.put(activity, new Component(this, fallbackFor(activity), activity.getWindow().getDecorView()));
    }

    void handleResumed(Activity activity) {
        // Binding happens later, when the runner runs the listener with its current activity.
        activityMonitor.runWithActivity(new ComponentTreeStartedListener(this));
    }

    void handleStopped(Activity activity) {
        Component component = components.get(activity);
        if (component != null) {
            // The entry is kept, unlike a fragment's, so a later bind reuses this component.
            component.unbind();
        }
    }

    boolean isComponentActivity(Activity activity) {
        return components.containsKey(activity);
    }

    boolean accepts(Activity activity) {
        return isComponentActivity(activity);
    }

    Component componentFor(Activity activity) {
        return components.get(activity);
    }

    ComponentNode fallbackFor(Activity activity) {
        return ComponentFactory.create(activity.getClass(), null, null);
    }

    /** The activity now shown: its component is bound, or the hooks bind it when it has none. */
    void updateActivity(Component component, String key) {
        // Set even when there is no component, so getCurrentKey always follows the last activity
        // shown.
        currentKey = key;
        if (component != null) {
            component.bind();
        }
    }

    Component createComponent(Object fragment, View root, Integer pageAdapterPosition) {
        // The pager position is passed on with the class to form the path element.
        Component component = new Component(this, ComponentFactory.create(fragment.getClass(), null, pageAdapterPosition), root);
        components.put(fragment, component);
        return component;
    }

    void onFragmentViewReady(Component component, View root) {
        if (component != null) {
            component.bind();
        }
    }

    void onFragmentUnavailable(Object fragment, Integer pageAdapterPosition) {
        // Removed and unbound together, so a fragment that comes back gets a new component.
        Component component = components.remove(fragment);
        if (component != null) {
            component.unbind();
        }
    }

    Component popupComponent(Activity activity, ViewEvent popup, View root) {
        Component component = new Component(this, popupNode(activity, popup), root);
        components.put(popup, component);
        return component;
    }

    ComponentNode popupNode(Activity activity, ViewEvent popup) {
        // A popup without a target is described by the activity's class instead.
        return ComponentFactory.create(popup.getTarget() == null ? activity.getClass() : popup.getTarget().getClass(), null, null);
    }

    void updateView(ViewEvent popup, View root) {
        activityMonitor.runWithActivity(new PopupActivityListener(this, popup, root));
    }

    void removeEvent(ViewEvent popup) {
        // Popups are keyed by their event in the same map, so the fragment removal path serves
        // them as well.
        onFragmentUnavailable(popup, null);
    }

    @Override
    public void observe(Object target) {
        if (observer != null) {
            observer.observe(target);
        }
    }

    @Override
    public void onValueSet(ResolverKey<?, ?, ?> key, Method setter, Object view) {
        // Only bound views have a node; sets on any other object are ignored.
        BindingNode node = view instanceof View ? context.nodeFor((View) view) : null;
        if (node != null) {
            node.markHooked(key, setter);
        }
    }

    @Override
    public ActivityTaskRunner getActivityTaskRunner() {
        return activityMonitor;
    }

    /** A hooked view group got or lost a child: its node binds its children again, or the activity is bound. */
    @Override
    public void onChildrenChanged(ViewGroup parent) {
        BindingNode node = context.nodeFor(parent);
        if (node != null) {
            // Posted to the parent view so that the rebinding runs in turn on that view's queue;
            // adapter views get their own refresher.
            activityMonitor.postToView(parent, parent instanceof AdapterView
                    ? new AdapterViewRefresher(this, node) : new NodeRefreshTask(this, node));
        } else if (EventGate.isTracking()) {
            Activity activity = DeviceInfo.findCurrentActivity(parent.getContext());
            if (activity != null && !isComponentActivity(activity)) {
                handleCreated(activity);
                updateActivity(componentFor(activity), ActivityKeys.keyOf(activity));
            }
        }
    }

    @Override
    public void onFragmentAttached(Object fragment, Activity activity) {
        fragmentRegistry.add(fragment);
    }

    @Override
    public void onFragmentCreated(Object fragment) {
        // A new create clears any earlier visibility, leaving the fragment unknown until it
        // starts.
        fragmentVisibility.remove(fragment);
    }

    @Override
    public void onFragmentStarted(Object fragment) {
        fragmentVisibility.put(fragment, true);
    }

    @Override
    public void onFragmentStopped(Object fragment) {
        fragmentVisibility.put(fragment, false);
        // Stopping drops the component, so a restarted fragment is bound again from its new view.
        onFragmentUnavailable(fragment, null);
    }

    @Override
    public void onFragmentViewCreated(Object fragment, View view) {
        if (view != null) {
            // A null view means the fragment has no layout, so nothing is bound; otherwise
            // attaching waits for the view's queue and carries no pager position.
            activityMonitor.postToView(view, new FragmentAttachRunnable(this, fragment, view, null));
        }
    }
}
