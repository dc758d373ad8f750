/*
 * Turns a bitmap into JPEG bytes wrapped in a CompressedImage. Every path first rescales the image
 * so that its longer side is about 700 pixels. compress encodes the whole scaled image.
 * compressCropped asks CropBoundsFinder for a region of the scaled image and encodes only that
 * region. The scale and bounds are stored with the result, so the bounds can be related back to
 * the original image.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {
    private CropBoundsFinder cropFinder = new CropBoundsFinder();

    private double computeScale(Bitmap original) {
        // For example, a 1400x700 bitmap gives a scale of 0.5, and a 350-pixel-wide one gives 2.0.
        // Small images are therefore scaled up, not only down.
        return 700 / (double) Math.max(original.getWidth(), original.getHeight());
    }

    private Bitmap scaleBitmap(Bitmap original, double scale) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 333 * 0.5 =
        // 166.5 becomes 167.
        int height = (int) (((double) original.getHeight() * scale) + 0.5);
        return Bitmap.createScaledBitmap(original, (int) (((double) original.getWidth() * scale) + 0.5), height, true);
    }

    private CompressedImage encodeResult(Bitmap scaled, double scale, Rect bbox, boolean imageOnly, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);

        CompressedImage result = new CompressedImage(this);
        result.data = out;
        result.bounds = bbox;
        result.scale = scale;
        result.imageOnly = imageOnly;
        return result;
    }

    public CompressedImage compress(Bitmap original, boolean quick) {
        boolean countEnabled = CompressedImage.countEnabled;
        double scale = computeScale(original);
        // Quick mode trades quality for size, using JPEG quality 30 instead of 80.
        int quality = quick ? 30 : 80;

        Bitmap scaled = scaleBitmap(original, scale);
        // The bounds cover the whole scaled image, and imageOnly is true, marking an uncropped
        // result.
        CompressedImage result = encodeResult(scaled, scale, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), true, quality);

        // The flag is read once at entry, so the counter step follows the value seen at the start
        // of the call.
        if (countEnabled) {
            Log2.counter++;
        }
        return result;
    }

    public CompressedImage compressCropped(Bitmap original) {
        double scale = computeScale(original);
        Bitmap scaled = scaleBitmap(original, scale);
        Rect bbox = cropFinder.find(scaled);
        // With no crop region found, no JPEG is produced and callers get null.
        if (bbox == null) {
            return null;
        }

        // The bounds are in scaled-image coordinates, and imageOnly is false for cropped output.
        return encodeResult(cropBitmap(scaled, bbox), scale, bbox, false, 80);
    }

    private Bitmap cropBitmap(Bitmap original, Rect bbox) {
        // The width and height come from right - left and bottom - top, so the Rect's right and
        // bottom edges are exclusive.
        return Bitmap.createBitmap(original, bbox.left, bbox.top, bbox.right - bbox.left, bbox.bottom - bbox.top);
    }
}
