package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ViewEventListener2
{
    public void onEvent(final Object listener);
    public void onActivityEvent(final Object listener, final Activity activity);
    public void onViewEvent(final Object listener, final View view);
    public void onResume(final Object listener);
    public void onPause(final Object listener);
}
