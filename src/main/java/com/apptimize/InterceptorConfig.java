/*
 * Gives the view-group hooks an ActivityTaskRunner and takes each parent view group whose child
 * list has changed.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * What the ViewGroup hooks report to: the children of a view group were changed.
 */
interface InterceptorConfig {
    ActivityTaskRunner getActivityTaskRunner();

    void onChildrenChanged(ViewGroup parent);
}
