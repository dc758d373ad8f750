/*
 * Two static measures of a view taken from its parents: the offset that a scrolled parent adds,
 * and how many View ancestors the view has.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

class ViewMetrics {
    /** The parent's scroll, by which the view's position in its parent is moved on screen. */
    static Point getScrollOffset(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            // A parent scrolled down by 120 pixels gives (0, -120).
            return new Point(-((View) parent).getScrollX(), -((View) parent).getScrollY());
        }
        return new Point(0, 0);
    }

    /** The number of views above this one. */
    static int getDepth(View view) {
        int depth = 0;
        // The loop stops at the first parent that is not a View, so a detached view, or a view
        // whose parent is not a View, gives 0.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            depth++;
        }
        return depth;
    }
}
