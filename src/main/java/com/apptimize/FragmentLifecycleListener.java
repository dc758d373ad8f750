/*
 * Callbacks for fragment lifecycle events. Fragments arrive typed as Object, so an implementor
 * must cast them itself. Attach also passes the host Activity, and view creation passes the View.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface FragmentLifecycleListener
{
    public void onFragmentStopped(final Object fragment);
    public void onFragmentAttached(final Object fragment, final Activity activity);
    public void onFragmentViewCreated(final Object fragment, final View view);
    public void onFragmentCreated(final Object fragment);
    public void onFragmentStarted(final Object fragment);
}
