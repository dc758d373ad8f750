package com.apptimize.example;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example app under Robolectric and prints what each of its calls gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    @Test
    public void runExampleApp() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (String line : activity.results) {
            System.out.println(line);
        }
        assertFalse(activity.results.isEmpty());
    }
}
