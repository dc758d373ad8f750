/*
 * Runnable that passes the options held by owner.outer to onUpdate of the listeners from
 * owner.outer.getListeners, in that collection's iteration order. The collection is read when run
 * executes.
 */
package com.apptimize;

import java.util.Iterator;

// Notifies each of the owner's listeners.
class ListenerNotifier implements Runnable {
    final ListenerDispatch owner;

    ListenerNotifier(ListenerDispatch owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int mode = DispatchState.mode;
        for (Iterator<UpdateListener> iterator = owner.outer.getListeners().iterator(); iterator.hasNext();) {
            UpdateListener listener = iterator.next();
            listener.onUpdate(owner.outer.options);
            if (mode != 0) break;
        }
    }
}
