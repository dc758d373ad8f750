/*
 * Scans every pixel and returns the smallest rectangle that holds all pixels whose colour differs
 * from the top-left one, or null when there are none.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds the bounds of the pixels that differ from the colour of the top-left corner.
 */
class CropBoundsFinder {
    Rect find(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // An empty bitmap skips both loops, so right stays -1 and the result is null.
        int background = pixels.length == 0 ? 0 : pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // The right and bottom edges are exclusive. For example, differing pixels at (1,1) and
        // (2,1) give Rect(1,1,3,2); a single-colour bitmap gives null.
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
