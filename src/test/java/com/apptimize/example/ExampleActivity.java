/*
 * Makes each public library call an app would make from onCreate, on two inputs each, and appends
 * one readable line per call to results for a test to print. Setup is tried first with a bare
 * region property, then with the properties the test filled in. The later calls run against
 * whatever state setup left.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A short app that calls the library as an app does, on two inputs each, and keeps what each call gave back.
 */
public class ExampleActivity extends Activity {
    public static final String APP_KEY = "ExampleAppKey-0123456789ab";
    /**
     * This is static so a test can fill it before Robolectric creates the activity, which has no
     * other way in.
     */
    public static Properties properties = new Properties();
    public final List<String> results = new ArrayList<String>();

    /**
     * The class is non-static so each branch can append to the enclosing activity's results.
     */
    class Banner extends ApptimizeTest {
        final String name;

        Banner(String name) {
            this.name = name;
        }

        @Override
        public void baseline() {
            results.add("runTest(" + name + ") ran baseline");
        }

        public void variation1() {
            results.add("runTest(" + name + ") ran variation1");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Properties unusable = new Properties();
        unusable.setProperty("region", "eu");
        // unusable goes first, so the second line shows whether a later setup with the test's
        // properties still takes effect.
        for (Properties props : new Properties[] {unusable, properties}) {
            Apptimize.setup(this, APP_KEY, null, props);
            results.add("setup(" + APP_KEY + ", " + props + ") -> " + (Apptimize.getTestInfo() != null ? "running" : "refused"));
        }
        for (String name : new String[] {"title", "color"}) {
            results.add("createString(" + name + ").value() = " + ApptimizeVar.createString(name, "default-" + name).value());
            // The default is the name's length, so a missing variable reads 5 for both "title" and
            // "color".
            results.add("getIntegerVariable(" + name + "Size) = " + Apptimize.getIntegerVariable(name + "Size", name.length()));
        }
        for (String test : new String[] {"banner", "checkout"}) {
            Apptimize.runTest(test, new Banner(test));
        }
        Apptimize.track("opened");
        Apptimize.track("purchase", 9.99);
        results.add("track(opened), track(purchase, 9.99)");
        Apptimize.setUserAttribute("plan", "free");
        Apptimize.setUserAttribute("age", 42);
        results.add("setUserAttribute(plan, free), setUserAttribute(age, 42)");
        for (String userId : new String[] {"user-1", "user-2"}) {
            Apptimize.setCustomerUserId(userId);
            results.add("setCustomerUserId(" + userId + ")");
        }
        results.add("getTestInfo() = " + Apptimize.getTestInfo());
        Apptimize.shutdown();
        // getTestInfo is read again to record what it gives once shutdown has run.
        results.add("shutdown(); getTestInfo() = " + Apptimize.getTestInfo());
    }
}
