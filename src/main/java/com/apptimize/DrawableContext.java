/*
 * DrawableHolder.toDrawable rebuilds bitmaps with these resources, and falls back to the
 * drawable's constant state when they are null.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * Where decoded drawables go: the resources that give bitmaps their density (none: the defaults).
 */
class DrawableContext {
    final Resources resources;

    DrawableContext(Resources resources) {
        this.resources = resources;
    }
}
