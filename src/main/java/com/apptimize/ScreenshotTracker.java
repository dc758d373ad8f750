/*
 * Tracks the screen the user is on and turns the activity showing it into a compressed image for
 * the receiver. record stores the screen and runs binding.visible through the runner.
 * handleVisible waits until the decor view has a size before it runs binding.capture.
 * handleActivity draws the decor into a bitmap and queues a ScreenshotRunnable with it.
 * onScreenshotReady compresses the whole bitmap, or a cropped part of it, and passes the result
 * on.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.function.Consumer;

/**
 * Records the screen (component) the user is on and takes a compressed screenshot of the activity
 * showing it, handed to the receiver off the main thread.
 */
class ScreenshotTracker {
    static final String TAG = ScreenshotTracker.class.getSimpleName();

    private final ActivityTaskRunner runner;
    private final ImageCompressor compressor = new ImageCompressor();
    private final ActivityBinding binding = new ActivityBinding(this);
    private final Consumer<CompressedImage> receiver;
    /**
     * Volatile so that a screen set by record is seen by getCurrentScreen on any thread.
     */
    private volatile ComponentNode currentScreen;

    ScreenshotTracker(ActivityTaskRunner runner, Consumer<CompressedImage> receiver) {
        this.runner = runner;
        this.receiver = receiver;
    }

    /** The screen now shown; a screenshot of it is taken once its activity is laid out. */
    void record(ComponentNode screen) {
        currentScreen = screen;
        runner.runWithActivity(binding.visible);
    }

    ComponentNode getCurrentScreen() {
        return currentScreen;
    }

    void handleVisible(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A decor with zero width or height has not been laid out yet, and Bitmap.createBitmap
        // rejects a bitmap with no size.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            runner.runWithActivity(binding.capture);
        } else {
            Log2.debug(TAG, activity.getClass().getName());
            // Not laid out yet: the shot is taken at the decor's first layout with a size
            decor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits for a layout with a positive size, for example left 0, right 1080, top
                    // 0, bottom 1920. Layouts with no size keep the listener waiting.
                    if (right > left && bottom > top) {
                        // The listener is removed before the capture so that later layouts don't
                        // take more shots.
                        view.removeOnLayoutChangeListener(this);
                        runner.runWithActivity(binding.capture);
                    }
                }
            });
        }
    }

    static void handleActivity(ScreenshotTracker tracker, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor's current layout at 4 bytes per pixel, so a 1080 by
        // 1920 decor takes about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Only the drawing happens here. The bitmap then goes to the runner's queue together with
        // the tracker and the activity.
        tracker.runner.enqueue(new ScreenshotRunnable(tracker, activity, bitmap));
    }

    /** Compresses the shot, whole or within the given bounds, and hands it on. */
    void onScreenshotReady(Activity activity, Bitmap shot, Rect bounds, boolean quick) {
        // When bounds are given, only that rectangle is cut out first, so bounds (0, 100, 1080,
        // 1920) give a 1080 by 1820 image. The bounds must lie within the shot, or createBitmap
        // throws.
        CompressedImage image = bounds == null ? compressor.compress(shot, quick)
                : compressor.compress(Bitmap.createBitmap(shot, bounds.left, bounds.top, bounds.width(), bounds.height()), quick);
        receiver.accept(image);
    }
}
