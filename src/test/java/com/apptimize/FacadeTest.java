/*
 * Exercises the public Apptimize facade end to end under Robolectric. It covers setup, reset and
 * shutdown of the global core, variables with their defaults and mode values, code-block tests
 * chosen by the mode or by metadata rules, validation of configuration properties, and the
 * activity tracking and screenshot capture that setup installs. The core, the mode and the ran log
 * are static, so most tests end with shutdown, and the @After method turns the mode off and clears
 * ran to keep state from carrying into the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    /**
     * Static log of which Banner method ran, shared by every Banner instance and cleared after
     * each test.
     */
    static final List<String> ran = new ArrayList<String>();

    /**
     * A code-block test whose baseline and variation1 log themselves, while variation2 throws, so
     * a test can check that a variant's exception reaches runTest's caller.
     */
    public static class Banner extends ApptimizeTest {
        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void variation2() {
            throw new IllegalStateException("variation2");
        }
    }

    @After
    public void modeOff() {
        Apptimize.setMode(false);
        ran.clear();
    }

    // Setup builds and starts the library once; reset builds it afresh; shutdown stops it; properties it can't use refuse the setup
    @Test
    public void setupStartsTheLibraryOnceAndShutdownStopsIt() {
        Context app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key-one");
        ApptimizeCore first = Apptimize.core;
        assertNotNull(first);
        // A second setup keeps the first core, and with it the first key.
        Apptimize.setup(app, "key-two");
        assertSame(first, Apptimize.core);
        assertEquals("key-one", first.getAppKey());
        // Reset builds a new core but keeps the key from the original setup.
        Apptimize.reset();
        assertNotNull(Apptimize.core);
        assertNotSame(first, Apptimize.core);
        assertEquals("key-one", Apptimize.core.getAppKey());
        Apptimize.shutdown();
        assertNull(Apptimize.core);
        Properties unknown = new Properties();
        unknown.setProperty("refresh", "1000");
        // The properties hold a key the validator refuses, so setup leaves core null instead of
        // throwing to the caller.
        Apptimize.setup(app, "key-two", null, unknown);
        assertNull(Apptimize.core);
    }

    // A variable gives its default (no experiment sets it), and the value set for it only while the mode is on
    @Test
    public void variablesGiveTheDefaultOrTheModeValue() {
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "blue");
        // createString returns the same instance when called again with the same name and default.
        assertSame(color, ApptimizeVar.createString("color", "blue"));
        // The value is stored while the mode is off, but value() keeps giving the default until
        // the mode is on.
        Apptimize.setVariableValue(color, "red");
        assertEquals("blue", color.value());
        // No variable named count was created, so the given default comes back in both modes.
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));

        Apptimize.setMode(true);
        assertEquals("red", color.value());
        assertEquals("red", Apptimize.getStringVariable("color", "blue"));
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));

        Apptimize.setMode(false);
        // Turning the mode off and on again drops the value set earlier, so the default comes
        // back.
        Apptimize.setMode(true);
        assertEquals("blue", color.value());
        Apptimize.setMode(false);
        // With the core set up and no experiment setting either name, both getters still return
        // their defaults.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-one");
        assertEquals("blue", Apptimize.getStringVariable("color", "blue"));
        assertEquals(4, Apptimize.getIntegerVariable("count", 4));
        Apptimize.shutdown();
    }

    // A code-block test runs its baseline unless the mode names a variant; a variant's failure reaches the caller
    @Test
    public void codeBlockTestRunsBaselineOrTheChosenVariant() {
        // With the mode off, the baseline runs both here and after the forceVariant below.
        Apptimize.runTest("banner", new Banner());
        Apptimize.forceVariant("banner", "variation1");
        Apptimize.runTest("banner", new Banner());
        Apptimize.setMode(true);
        Apptimize.runTest("banner", new Banner());
        // variation2 throws, and runTest lets that exception reach this caller, so nothing is
        // logged for this run.
        Apptimize.forceVariant("banner", "variation2");
        try {
            Apptimize.runTest("banner", new Banner());
            fail();
        } catch (IllegalStateException expected) {
        }
        // A variant name that Banner does not have falls back to the baseline.
        Apptimize.forceVariant("banner", "variation9");
        Apptimize.runTest("banner", new Banner());
        // The trace is baseline with the mode off, baseline again with a forced variant while the
        // mode is still off, variation1 with the mode on, nothing for the throwing variation2, and
        // baseline for the unknown name.
        assertEquals("[baseline, baseline, variation1, baseline]", ran.toString());
    }

    // From metadata: the variant that the rules choose runs its code block and is the one charged,
    // though another variant with the same keys is listed after it
    @Test
    public void metadataChoosesTheCodeBlockVariantAndChargesIt() throws Exception {
        // RuleEntry and Segment are built through constructors opened by reflection, each looked
        // up by its exact parameter types.
        Constructor<RuleEntry> rule = RuleEntry.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ApptimizeConfig.class);
        rule.setAccessible(true);
        Constructor<Segment> segment = Segment.class.getDeclaredConstructor(int.class, String.class, int.class, List.class,
                List.class, TargetingSpec.class, ActionSpec.class, List.class, List.class, List.class, List.class);
        segment.setAccessible(true);
        List none = Collections.emptyList();
        List<Variant> variants = new ArrayList<Variant>();
        String[] plans = {"pro", "free"};
        // Builds two variants, pro and free. Each has one rule requiring that the
        // application-scope attribute plan equal the variant's name. Flags get id 401 with banner
        // set to variation1 for i = 0, and id 402 with banner set to variation2 for i = 1.
        for (int i = 0; i < plans.length; i++) {
            RuleEntry plan = rule.newInstance(ValueType.VALUE, new LookupSource(AttributeScope.APPLICATION.getPrefix() + "plan"),
                    Operator.EQUALS, plans[i], null);
            variants.add(new Variant(plans[i], Arrays.asList(plan), none,
                    new ConfigFlags(401 + i, new JSONObject().put("title", plans[i]).put("banner", "variation" + (i + 1)))));
        }
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-one");
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String test, String variant, boolean first) { runs.add(test + "/" + variant + "/" + first); }
        });
        // Plan pro matches the first variant's rule, so its banner entry, variation1, is expected
        // to run.
        Apptimize.setUserAttribute("plan", "pro");
        Apptimize.stateSyncer.commitSession(segment.newInstance(4, "plans", 5, none, Arrays.asList("banner"),
                TargetingSpec.fromJson(new JSONObject(), null), ActionSpec.fromJson(new JSONObject(), null), none, none, none, variants));
        // Enrollment happens after commitSession returns, so this polls until the manager reports
        // an enrolled id.
        for (int i = 0; i < 200 && Apptimize.core.getExperimentManager().getEnrolledIds().isEmpty(); i++) Thread.sleep(10);

        Apptimize.runTest("banner", new Banner());
        for (int i = 0; i < 200 && runs.isEmpty(); i++) Thread.sleep(10);
        // A single run callback for test pro, variant pro, with the first-time flag set to true.
        assertEquals("[pro/pro/true]", runs.toString());
        assertTrue(Apptimize.getTestInfo().get("pro").userHasParticipated());
        // Plan free matches the second variant, whose banner names variation2, and that variant
        // throws.
        Apptimize.setUserAttribute("plan", "free");
        try {
            Apptimize.runTest("banner", new Banner());
            fail();
        } catch (IllegalStateException expected) {
        }
        // Plan basic matches neither rule, so the baseline runs.
        Apptimize.setUserAttribute("plan", "basic");
        Apptimize.runTest("banner", new Banner());
        // variation1 came from pro, nothing was logged for free's throwing variation2, and
        // baseline came from basic.
        assertEquals("[variation1, baseline]", ran.toString());
        Apptimize.shutdown();
    }

    // ApptimizeCore's properties checks: every key is blank here, so any other key is refused
    @Test
    public void propertiesRefuseUnknownKeysAndRaiseShortIntervals() {
        Properties props = new Properties();
        // A key the validator does not accept makes it throw ConfigException.
        props.setProperty("refresh", "1000");
        try {
            ApptimizeCore.validateProperties(props);
            fail();
        } catch (ConfigException expected) {
        }
        props.clear();
        // The value with surrounding spaces is accepted and reads as 1000, and getRefreshInterval
        // raises it to 3000, while 5000 is kept as it is.
        props.setProperty("", " 1000 ");
        ApptimizeCore.validateProperties(props);
        assertEquals(Long.valueOf(3000), ApptimizeCore.getRefreshInterval(props));
        props.setProperty("", "5000");
        assertEquals(Long.valueOf(5000), ApptimizeCore.getRefreshInterval(props));
        // A value that is not a number makes getRefreshInterval throw ConfigException.
        props.setProperty("", "soon");
        try {
            ApptimizeCore.getRefreshInterval(props);
            fail();
        } catch (ConfigException expected) {
            // Reached only after that exception is thrown; with empty properties the poll interval
            // is null.
            assertTrue(ApptimizeCore.getPollInterval(new Properties()) == null);
        }
    }

    // After setup the app's activities are followed: a shown activity gets its component in the ComponentTree,
    // and the app going to the background makes the engine (ManagerLifecycleListener) write out its pending records
    @Test
    public void setupFollowsTheActivitiesOfTheApp() throws InterruptedException {
        Context app = setupWithTheService();
        // The preferences file is named by the tag plus the device id, and the test watches it for
        // the pending key.
        SharedPreferences records = app.getSharedPreferences(Apptimize.TAG + Apptimize.core.getDeviceId(), Context.MODE_PRIVATE);
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        // The activity that was set up and shown has a component in the tree that setup installed.
        assertNotNull(setupTree().componentFor(shown.get()));
        assertFalse(records.contains("pending"));
        // Pausing and stopping the only activity sends the app to the background. The write comes
        // later, so the loop drains the main looper between sleeps to let posted work run.
        shown.pause().stop();
        for (int i = 0; i < 200 && !records.contains("pending"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(records.contains("pending"));
        Apptimize.shutdown();
    }

    /**
     * Registers the service's binder for its intent, so that a bind during setup reaches a live
     * ApptimizeService, and then sets up the library.
     */
    static Context setupWithTheService() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ApptimizeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ApptimizeService.class), Robolectric.setupService(ApptimizeService.class).onBind(intent));
        Apptimize.setup(app, "key-one");
        return app;
    }

    static ComponentTree setupTree() {
        ComponentTree tree = null;
        // Scans the lifecycle monitor's listeners for an ActivityLifecycleAdapter and takes its
        // component tree. The result is null if there is none, and the last one if there are
        // several.
        for (ActivityCallbacks callbacks : Apptimize.lifecycleMonitor.listeners) {
            if (callbacks instanceof ActivityLifecycleAdapter) {
                tree = ((ActivityLifecycleAdapter) callbacks).componentTree;
            }
        }
        return tree;
    }

    /**
     * An activity with a text view and a button, so that its decor view has children to lay out
     * and capture.
     */
    public static class Shown extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.addView(new TextView(this));
            layout.addView(new Button(this));
            setContentView(layout);
        }
    }

    // After setup a newly shown activity gets one compressed screenshot of its own size, once it is laid out
    @Test
    @SuppressWarnings("unchecked")
    public void setupTakesOneScreenshotOfANewlyShownActivity() throws Exception {
        setupWithTheService();
        ScreenshotTracker screens = setupTree().screenTracker;
        Field receiver = ScreenshotTracker.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        // The tracker's private receiver is replaced by one that logs each image and then forwards
        // it, so the receiver setup installed still gets every image.
        final Consumer<CompressedImage> setupReceiver = (Consumer<CompressedImage>) receiver.get(screens);
        final List<CompressedImage> shots = Collections.synchronizedList(new ArrayList<CompressedImage>());
        receiver.set(screens, new Consumer<CompressedImage>() {
            public void accept(CompressedImage image) {
                shots.add(image);
                setupReceiver.accept(image);
            }
        });
        View decor = Robolectric.buildActivity(Shown.class).setup().get().getWindow().getDecorView();
        for (int i = 0; i < 200 && shots.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After the first shot arrives, the test waits 100 ms more and drains the looper again, so
        // that a second shot would be counted if one were taken.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shots.size());
        assertTrue(decor.getWidth() > 0);
        // The image bounds are the decor size times the image scale, rounded half up by adding 0.5
        // before the int cast. For example, a width of 481 at scale 0.5 gives 240.5 + 0.5 = 241.
        assertEquals((int) (decor.getWidth() * shots.get(0).scale + 0.5), shots.get(0).bounds.width());
        assertEquals((int) (decor.getHeight() * shots.get(0).scale + 0.5), shots.get(0).bounds.height());
        Apptimize.shutdown();
    }
}
