/*
 * Two callbacks: one when an event's view updates, and one when the event is removed.
 */
package com.apptimize;

import android.view.View;

interface ViewEventListener {
    void onViewUpdate(ViewEvent viewEvent, View view);

    void onEventRemoved(ViewEvent viewEvent);
}
