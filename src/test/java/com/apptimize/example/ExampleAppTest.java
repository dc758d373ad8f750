/*
 * Runs ExampleActivity under Robolectric with the conditions its setup needs. These are manifest
 * meta-data holding a key, a connected Wi-Fi network, and the library's service bound to its own
 * onBind result. A local server is started for the activity's properties to point at. After
 * onCreate has made its calls, the test prints each result line and every request the server
 * logged. It then asserts only that some result was recorded.
 */
package com.apptimize.example;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.apptimize.ApptimizeService;
import com.apptimize.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the example app under Robolectric against the stand-in server and prints what each of its calls gave
 * back, then what the server received. The app declares its key in its manifest meta-data, so setup asks the
 * server to check it; the server refuses every token.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    @Test
    public void runExampleApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The meta-data key is the last 12 characters of APP_KEY, so it differs from the full key
        // that setup is given.
        metaData.putString("app_key", ExampleActivity.APP_KEY.substring(ExampleActivity.APP_KEY.length() - 12));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android binds the library's own service: Robolectric is handed it
        Intent intent = new Intent(app, ApptimizeService.class);
        ApptimizeService service = Robolectric.buildService(ApptimizeService.class).create().get();
        // Binding with this intent yields the service's own binder, so bindService completes
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, ApptimizeService.class),
                service.onBind(intent));
        // try-with-resources stops the server and its threads even when an assertion fails.
        try (ReplacementServer server = ReplacementServer.start()) {
            // the property keys are blank constants: the one blank key names the server
            ExampleActivity.properties.setProperty("", server.url(ReplacementServer.TOKEN_PATH));
            // setup() runs onCreate, so every call has been made and results is full when get()
            // returns.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            for (String line : activity.results) {
                System.out.println(line);
            }
            // the HTTP methods are blank constants too, so the key check's request fails before it is sent
            System.out.println("server received " + server.received().size() + " requests");
            // received() returns a copy, so requests arriving during this loop are not printed.
            for (ReplacementServer.Received received : server.received()) {
                System.out.println("server received " + received.method + " " + received.path);
            }
            // This is the only assertion: the output is printed for reading, not checked.
            assertFalse(activity.results.isEmpty());
        }
    }
}
