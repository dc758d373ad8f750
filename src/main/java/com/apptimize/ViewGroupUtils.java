/*
 * Reports whether a ViewGroup clips its children to its bounds, as given by getClipChildren.
 */
package com.apptimize;

import android.view.ViewGroup;

class ViewGroupUtils {
    public static boolean isClipChildren(ViewGroup viewGroup) {
        return viewGroup.getClipChildren();
    }
}
