/*
 * Runs ServiceSession against a real ApptimizeService bound through Robolectric. A second process
 * of the app is simulated by a Messenger registered with the service under pid 4242. The first
 * test checks that a handshake reaches that process, that the message sent for 4242 reaches the
 * session's listener as resume, and that a remote binder that fails as dead makes the session send
 * the handshake again. The second test checks that sendWithRetry returns when binding is refused.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifeServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName component = new ComponentName(app, ApptimizeService.class);

    @Test
    public void handshakeGoesThroughTheServiceToTheOtherProcess() throws Exception {
        ApptimizeService service = Robolectric.buildService(ApptimizeService.class).create().get();
        Intent intent = new Intent(app, ApptimizeService.class);
        // Makes bindService for this intent deliver the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));

        // another process of the app, registered with the service under its pid
        final List<String> other = new CopyOnWriteArrayList<>();
        Messenger otherMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                other.add(msg.what + ":" + msg.arg1);
            }
        });
        Message register = Message.obtain(null, 2);
        Bundle data = new Bundle();
        // The simulated process's pid goes into the bundle under the key STRINGS[10].
        data.putInt(ServiceSession.STRINGS[10], 4242);
        register.setData(data);
        register.replyTo = otherMessenger;
        service.messenger.send(register);

        final List<String> told = new CopyOnWriteArrayList<>();
        ServiceSession session = new ServiceSession(null, app, new Environment());
        session.setListener(new LifecycleListener() {
            @Override public void onPause() { told.add("pause"); }
            @Override public void onResume() { told.add("resume"); }
        });
        session.sendHandshake();
        LifeActivityTest.await(() -> other.size() == 1, 5000);
        // The other process receives what 4, with arg1 set to this process's pid.
        assertEquals("4:" + android.os.Process.myPid(), other.get(0));

        // the other process lets its live channel go: the service tells this one
        Message disconnect = Message.obtain(null, 5);
        disconnect.arg1 = 4242;
        service.messenger.send(disconnect);
        LifeActivityTest.await(() -> told.size() == 1, 5000);
        assertEquals("resume", told.get(0));
        assertEquals(1, other.size()); // a message is not sent back to its sender

        // the service's process died: the handshake is sent again once the service is bound anew
        session.remote = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("transact")) throw new DeadObjectException();
                    return null;
                }));
        session.sendHandshake();
        // A second message reaching the other process shows that the session bound again and
        // resent its handshake.
        LifeActivityTest.await(() -> other.size() == 2, 5000);
    }

    @Test
    public void sendReturnsWhenTheServiceCannotBeBound() throws Exception {
        // The component is declared unbindable, so every bind attempt fails.
        shadowOf(app).declareComponentUnbindable(component);
        final ServiceSession session = new ServiceSession(null, app, new Environment());
        // Sends on its own thread, so a send that never returns shows up as a thread still alive
        // after the 3 s join instead of blocking the test.
        Thread sender = new Thread(() -> session.sendWithRetry(Message.obtain(null, 4)));
        sender.start();
        sender.join(3000);
        assertFalse(sender.isAlive());
    }
}
