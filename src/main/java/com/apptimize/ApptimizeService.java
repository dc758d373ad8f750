/*
 * Relays messages between processes. handle runs on the main thread through the Handler and keeps
 * a map from process id to Messenger for the registered processes. forward copies each relayed
 * message to every other entry in that map.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bound service that joins the library in the app's processes: each process's ServiceSession registers its
 * reply messenger (what 2), and what one sends (store events 1, checksums 3, live channel handshake 4 and
 * disconnect 5) is passed on to the others; shutdown (6) lets every process go.
 */
public class ApptimizeService extends Service {
    private static final String TAG = ApptimizeService.class.getSimpleName();
    /**
     * Keyed by the id each process sent when registering. The map is concurrent, so forward can
     * remove entries while iterating.
     */
    final Map<Integer, Messenger> clients = new ConcurrentHashMap<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handle(msg);
        }
    });
    private final Supplier<IBinder> binder = new MessengerBinderProvider(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder.get();
    }

    final void handle(Message msg) {
        switch (msg.what) {
            case 2:
                // A process that registers again under the same id replaces its earlier messenger.
                clients.put(msg.getData().getInt(ServiceSession.STRINGS[10]), msg.replyTo);
                break;
            case 1:
                // The sender's id is read from the data bundle, under a key taken from
                // ServiceSession.STRINGS that differs by message kind.
                forward(msg, msg.getData().getInt(ServiceSession.STRINGS[18]));
                break;
            case 3:
                forward(msg, msg.getData().getInt(ServiceSession.STRINGS[0]));
                break;
            case 4:
            case 5:
                // These two kinds carry the sender's id in arg1 instead of in the data bundle.
                forward(msg, msg.arg1);
                break;
            case 6:
                clients.clear();
                break;
            default:
                break;
        }
    }

    // Passes a message on to every registered process but its sender; a process that has gone is dropped.
    private void forward(Message msg, int senderPid) {
        Iterator<Map.Entry<Integer, Messenger>> it = clients.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Messenger> client = it.next();
            // The Integer key is unboxed for this comparison, so ids are matched by value.
            if (client.getKey() == senderPid) {
                continue;
            }
            // Each client gets its own copy, because a Message can be sent only once.
            Message copy = Message.obtain(msg);
            // Clearing replyTo keeps the sender's messenger from reaching the other processes.
            copy.replyTo = null;
            try {
                client.getValue().send(copy);
            } catch (RemoteException e) {
                Log2.warning(TAG, String.valueOf(e));
                // Removal goes through the iterator, which the concurrent map supports
                // mid-iteration, and the remaining clients still receive the message.
                it.remove();
            }
        }
    }
}
