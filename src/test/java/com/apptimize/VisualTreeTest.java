/*
 * Drives a Robolectric activity, a LinearLayout holding two TextViews, through the view-tree code.
 * setUp starts the hooks through ClassProbe and registers alpha and text keys on a ValueResolver.
 * It then hands the activity's create and resume to a ComponentTree, whose tasks run through an
 * ActivityTaskRunner. The tests dump the bound tree as JSON, push visual variants through
 * updateStyles, call hooked setters through NativeBridge, check that hooks named by blank names
 * bind nothing, read the screenshot taken at start and check the key check. After each step that
 * posts to the main looper, idle() runs that posted work.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A real activity's views bound by ComponentTree, styled by a visual variant, followed through the hooks. */
@RunWith(RobolectricTestRunner.class)
public class VisualTreeTest {
    /**
     * These are copy-on-write lists because the screenshot test polls shots while another thread
     * adds to it. observed takes what the tree passes to its listener, such as event names.
     */
    final List<Object> observed = new CopyOnWriteArrayList<>();
    final List<CompressedImage> shots = new CopyOnWriteArrayList<>();
    Activity activity;
    TextView text;
    ValueResolver resolver;
    ActivityTaskRunner runner;
    ComponentTree tree;
    ResolverKey<Float, Object, View> alpha;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before the layout is set.
        // That is why the tree's handleCreated and handleResumed are called by hand below.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("Buy");
        layout.addView(new TextView(activity));
        // The target view is added second, so it is child index 1, which the path test checks.
        layout.addView(text);
        activity.setContentView(layout);
        // the native hooks, through the stand-in that ClassProbe loads by name
        assertTrue(new ClassProbe(new ApptimizeConfig(new Environment(), null, null)).start(activity, false));
        resolver = new ValueResolver();
        runner = new ActivityTaskRunner();
        runner.attach(activity);
        tree = new ComponentTree(resolver, runner, new ScreenshotTracker(runner, shots::add), observed::add);
        // registerAndBind returns the key. It is kept so tests can read a node's recorded hook
        // value for alpha.
        alpha = resolver.registerAndBind(ResolverKey.create("alpha", ResolverType.STANDARD, TypeSpec.of(Float.class),
                MethodSpec.of(View.class, Float.TYPE, "setAlpha")));
        resolver.registerAndBind(ResolverKey.create("text", ResolverType.STANDARD, TypeSpec.of(CharSequence.class),
                MethodSpec.of(TextView.class, CharSequence.class, "setText")));
        // The two calls are made in lifecycle order, then idle() runs whatever they posted.
        tree.handleCreated(activity);
        tree.handleResumed(activity);
        idle();
    }

    void idle() {
        // Robolectric holds posted main-looper work until the test idles the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONArray dump() {
        // A one-slot array lets the lambda hand back its result, since a captured local must be
        // effectively final.
        final JSONArray[] json = new JSONArray[1];
        runner.runInline(() -> {
            try {
                json[0] = tree.toJson();
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked so that it can escape the Runnable
                // and fail the test.
                throw new AssertionError(e);
            }
        });
        return json[0];
    }

    ViewState variant(String textValue, float alphaValue) {
        // The selector matches views whose text equals textValue. The alpha change is stored as a
        // double, the form JSON numbers take.
        Map<String, Object> selector = new HashMap<>();
        selector.put("text", textValue);
        Map<String, Object> changes = new HashMap<>();
        changes.put("alpha", (double) alphaValue);
        return new ViewState(new ComponentNode(selector), 7, changes, Collections.<ActionListener>emptyList(),
                Arrays.asList(new ViewEvent("", "seen")));
    }

    @Test
    public void bindsTheViewTreeAndDumpsItAsJson() throws Exception {
        assertTrue(tree.isComponentActivity(activity));
        assertFalse(EventGate.isTracking());
        ViewBinder node = (ViewBinder) tree.context.nodeFor(text);
        assertNotNull(node);
        // the path runs from the activity's component down to the text view, the second child
        JSONArray path = ComponentNode.serializePath(node.getViewPath());
        assertEquals(tree.fallbackFor(activity).getAttributes().get(""), path.getJSONObject(0).get(""));
        // The last path element holds 1, the text view's place after the first TextView.
        assertEquals(1, path.getJSONObject(path.length() - 1).getInt(""));

        JSONArray json = dump();
        assertEquals(1, json.length());
        // the dump's keys are blank, so each object keeps the last value put: the records of the
        // properties the resolver has for the decor view, each its value
        JSONArray attributes = json.getJSONObject(0).getJSONArray("");
        assertEquals(1, attributes.length());
        // The decor view is unstyled, so its alpha is 1.0 exactly, with zero tolerance.
        assertEquals(1.0, attributes.getJSONObject(0).getDouble(""), 0.0);
    }

    @Test
    public void appliesTheVariantsPropertyChangeToTheMatchingView() throws Exception {
        tree.updateStyles(3, Arrays.asList(variant("Buy", 0.25f)));
        idle();
        assertEquals(0.25f, text.getAlpha(), 0.001f);
        // The parent LinearLayout stays at 1, so the selector matched only the text view.
        assertEquals(1f, ((View) text.getParent()).getAlpha(), 0.001f);
        // the view's own value is kept, and the view's enter event told once it is shown
        ViewBinder node = (ViewBinder) tree.context.nodeFor(text);
        // This stored 1 is what a later restore writes back when the style stops applying.
        assertEquals(1f, (Float) node.hookValues.get(alpha), 0.001f);
        assertTrue(observed.contains("seen"));

        // styles of an older version than the tree's are not applied
        tree.rootState = new ViewState(null, 4, Collections.<String, Object>emptyMap(),
                Collections.<ActionListener>emptyList(), Collections.<ViewEvent>emptyList());
        // The task is run directly with 3 against a root state built with 4. The 0.5 alpha must
        // not reach the view, so 0.25 remains.
        new StyleUpdateTask(tree, 3, Arrays.asList(variant("Buy", 0.5f))).run();
        idle();
        assertEquals(0.25f, text.getAlpha(), 0.001f);
    }

    @Test
    public void hookedSetterCallsAreSeenThroughTheStandIn() throws Exception {
        Method setAlpha = View.class.getMethod("setAlpha", Float.TYPE);
        // setAlpha is hooked only because setUp's start succeeded; unhooked, call() below would
        // just invoke the method.
        assertTrue(NativeBridge.isHooked(setAlpha));
        tree.updateStyles(3, Arrays.asList(variant("Buy", 0.25f)));
        idle();

        // the app sets the property: the hook records its value and the variant's value stays
        NativeBridge.call(setAlpha, text, 0.9f);
        ViewBinder node = (ViewBinder) tree.context.nodeFor(text);
        assertEquals(0.9f, (Float) node.hookValues.get(alpha), 0.001f);
        assertEquals(0.25f, text.getAlpha(), 0.001f);

        // a text change through the hooked setter makes the style stop matching; dropping the
        // node restores the app's value
        NativeBridge.call(TextView.class.getMethod("setText", CharSequence.class), text, "Sold");
        assertEquals(0.25f, text.getAlpha(), 0.001f);
        // refreshIfNeeded checks the selector against the new text. With no match, the stored 0.9
        // is written back.
        node.refreshIfNeeded(true, new java.util.HashSet<ViewSource>());
        assertEquals(0.9f, text.getAlpha(), 0.001f);
    }

    @Test
    public void blankMethodNamesLeaveTheLibrarysOwnHooksUnbound() {
        // the names of the hooked methods are blank: each lookup fails and is logged, nothing is hooked
        AbsListViewHooks.registerHooks(resolver);
        // A key is still found for the ListView, but it has no bound method.
        ResolverKey<?, ?, ?> key = resolver.find(new ListView(activity), "");
        assertNotNull(key);
        assertNull(key.getBoundMethod());
        // nor do the ViewGroup and fragment lifecycle hooks find their methods or classes
        new ViewGroupInterceptor(tree);
        // No assertion follows, so this passes as long as neither constructor throws on the failed
        // lookups.
        new LifecycleHookManager(getClass().getClassLoader()).addListener(tree);
    }

    @Test
    public void takesACompressedScreenshotOfTheActivity() throws Exception {
        // setUp's start of the activity recorded its screen, and a screenshot of it was taken
        for (int i = 0; i < 100 && shots.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(shots.isEmpty());
        CompressedImage shot = shots.get(0);
        View decor = activity.getWindow().getDecorView();
        // The longer side is scaled to 700 pixels: a 480 x 800 decor view would give 700 / 800 =
        // 0.875.
        assertEquals(700.0 / Math.max(decor.getWidth(), decor.getHeight()), shot.scale, 1e-9);
        // Adding 0.5 before truncating rounds to the nearest pixel: 480 * 0.875 = 420.
        assertEquals((int) (decor.getWidth() * shot.scale + 0.5), shot.bounds.width());
        assertTrue(shot.imageOnly);
        assertTrue(shot.data.size() > 0);
        // The screen tracker reports the activity's fallback component as the current screen.
        assertEquals(tree.fallbackFor(activity), tree.screenTracker.getCurrentScreen());
    }

    @Test
    public void keyCheckStaysClosedWithoutADeclaredKey() {
        PreferenceStore.init(new ApptimizeConfig(new Environment(), null, null));
        StringHolder key = DeviceInfo.createConfig(activity);
        assertEquals("", StringHolder.getValue(key));
        // The check refuses here whatever key string is passed, with nulls for the last two
        // arguments.
        assertFalse(DeviceInfo.verifyConfig(activity, "0123456789abcdef", key, null, null));
    }
}
