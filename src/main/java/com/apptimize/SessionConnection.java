/*
 * Ties a bound service's connection to a ServiceSession. When the service connects, the session
 * gets a Messenger over the binder and sends its registration, with the messenger stored first.
 * When the connection is lost, the session is reset.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class SessionConnection implements ServiceConnection {
    final ServiceSession session;

    SessionConnection(ServiceSession session) {
        this.session = session;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        session.remote = new Messenger(binder);
        session.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        session.reset();
    }
}
