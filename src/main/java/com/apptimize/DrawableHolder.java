/*
 * Wraps one Drawable so it can be passed around as a view property value and handed to each view
 * as its own copy.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A drawable as a property value.
 */
class DrawableHolder implements ViewValue {
    private final Drawable drawable;

    private DrawableHolder(Drawable drawable) {
        this.drawable = drawable;
    }

    static DrawableHolder of(Drawable drawable) {
        return new DrawableHolder(drawable);
    }

    Drawable getDrawable() {
        return drawable;
    }

    /** A drawable for a view: a new one for each view, bitmaps at the context's density. */
    Drawable toDrawable(DrawableContext context) {
        // The new BitmapDrawable shares the bitmap but takes the context's density. Without a
        // context or resources, the code falls through to the constant-state copy.
        if (drawable instanceof BitmapDrawable && context != null && context.resources != null) {
            return new BitmapDrawable(context.resources, ((BitmapDrawable) drawable).getBitmap());
        }
        // Other drawables are cloned through their constant state. A drawable that has none is
        // returned as is, so views then share that one instance.
        Drawable.ConstantState state = drawable.getConstantState();
        return state == null ? drawable : state.newDrawable();
    }
}
