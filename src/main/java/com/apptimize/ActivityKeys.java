/*
 * Builds a key for each instance from the class name, '@' and the identity hash in hex; for
 * example, a hash of 31 gives the suffix "@1f".
 */
package com.apptimize;

import android.app.Activity;

class ActivityKeys {
    /** Names this instance of the activity. */
    static String keyOf(Activity activity) {
        return activity.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(activity));
    }
}
