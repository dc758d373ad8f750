/*
 * Plain holder filled in after compression. Its users set the fields directly; only the compressor
 * reference is fixed at construction.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG made by ImageCompressor: its bytes, the bounds it covers in the scaled image and the scale.
 */
class CompressedImage {
    /**
     * Static, so one setting covers every image.
     */
    static boolean countEnabled;

    final ImageCompressor compressor;
    ByteArrayOutputStream data;
    Rect bounds;
    double scale;
    boolean imageOnly;

    CompressedImage(ImageCompressor compressor) {
        this.compressor = compressor;
    }
}
