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
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    static final List<String> ran = new ArrayList<String>();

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

    // Job 1: setup builds and starts the library once; reset builds it afresh; shutdown stops it; properties it can't use refuse the setup
    @Test
    public void setupStartsTheLibraryOnceAndShutdownStopsIt() {
        Context app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key-one");
        ApptimizeCore first = Apptimize.core;
        assertNotNull(first);
        Apptimize.setup(app, "key-two");
        assertSame(first, Apptimize.core);
        assertEquals("key-one", first.getAppKey());
        Apptimize.reset();
        assertNotNull(Apptimize.core);
        assertNotSame(first, Apptimize.core);
        assertEquals("key-one", Apptimize.core.getAppKey());
        Apptimize.shutdown();
        assertNull(Apptimize.core);
        Properties unknown = new Properties();
        unknown.setProperty("refresh", "1000");
        Apptimize.setup(app, "key-two", null, unknown);
        assertNull(Apptimize.core);
    }

    // Job 2: a variable gives its default (no experiment sets it), and the value set for it only while the mode is on
    @Test
    public void variablesGiveTheDefaultOrTheModeValue() {
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "blue");
        assertSame(color, ApptimizeVar.createString("color", "blue"));
        Apptimize.setVariableValue(color, "red");
        assertEquals("blue", color.value());
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));

        Apptimize.setMode(true);
        assertEquals("red", color.value());
        assertEquals("red", Apptimize.getStringVariable("color", "blue"));
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));

        Apptimize.setMode(false);
        Apptimize.setMode(true);
        assertEquals("blue", color.value());
        Apptimize.setMode(false);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-one");
        assertEquals("blue", Apptimize.getStringVariable("color", "blue"));
        assertEquals(4, Apptimize.getIntegerVariable("count", 4));
        Apptimize.shutdown();
    }

    // Job 3: a code-block test runs its baseline unless the mode names a variant; a variant's failure reaches the caller
    @Test
    public void codeBlockTestRunsBaselineOrTheChosenVariant() {
        Apptimize.runTest("banner", new Banner());
        Apptimize.forceVariant("banner", "variation1");
        Apptimize.runTest("banner", new Banner());
        Apptimize.setMode(true);
        Apptimize.runTest("banner", new Banner());
        Apptimize.forceVariant("banner", "variation2");
        try {
            Apptimize.runTest("banner", new Banner());
            fail();
        } catch (IllegalStateException expected) {
        }
        Apptimize.forceVariant("banner", "variation9");
        Apptimize.runTest("banner", new Banner());
        assertEquals("[baseline, baseline, variation1, baseline]", ran.toString());
    }

    // ApptimizeCore's properties checks: every key is blank here, so any other key is refused
    @Test
    public void propertiesRefuseUnknownKeysAndRaiseShortIntervals() {
        Properties props = new Properties();
        props.setProperty("refresh", "1000");
        try {
            ApptimizeCore.validateProperties(props);
            fail();
        } catch (ConfigException expected) {
        }
        props.clear();
        props.setProperty("", " 1000 ");
        ApptimizeCore.validateProperties(props);
        assertEquals(Long.valueOf(3000), ApptimizeCore.getRefreshInterval(props));
        props.setProperty("", "5000");
        assertEquals(Long.valueOf(5000), ApptimizeCore.getRefreshInterval(props));
        props.setProperty("", "soon");
        try {
            ApptimizeCore.getRefreshInterval(props);
            fail();
        } catch (ConfigException expected) {
            assertTrue(ApptimizeCore.getPollInterval(new Properties()) == null);
        }
    }

    // Job 9: after setup the app's activities are followed: a shown activity gets its component in the ComponentTree,
    // and the app going to the background makes the engine (LifecycleListener2) write out its pending records
    @Test
    public void setupFollowsTheActivitiesOfTheApp() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ApptimizeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ApptimizeService.class), Robolectric.setupService(ApptimizeService.class).onBind(intent));
        Apptimize.setup(app, "key-one");
        SharedPreferences records = app.getSharedPreferences(Apptimize.TAG + Apptimize.core.getDeviceId(), Context.MODE_PRIVATE);
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        ComponentTree tree = null;
        for (ActivityCallbacks callbacks : Apptimize.lifecycleMonitor.listeners) {
            if (callbacks instanceof ActivityLifecycleAdapter) {
                tree = ((ActivityLifecycleAdapter) callbacks).componentTree;
            }
        }
        assertNotNull(tree.componentFor(shown.get()));
        assertFalse(records.contains("pending"));
        shown.pause().stop();
        for (int i = 0; i < 200 && !records.contains("pending"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(records.contains("pending"));
        Apptimize.shutdown();
    }
}
