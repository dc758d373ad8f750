/*
 * On construction, stores the config and its activity task runner, then registers one
 * ViewGroupHook with EventGate on two ViewGroup methods that each take a View. The API level picks
 * which pair is hooked: one pair from Android M up, another from Ice Cream Sandwich below M, and
 * none earlier. Method names come from the names table. A failed method lookup is logged as a
 * warning and still leaves the interceptor constructed.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupInterceptor {
    static final String TAG = ViewGroupInterceptor.class.getSimpleName();

    private static final String[] names = { unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };

    InterceptorConfig config;
    ActivityTaskRunner taskRunner;

    public ViewGroupInterceptor(InterceptorConfig config) {
        this.config = config;
        this.taskRunner = config.getActivityTaskRunner();
        // Runs last, so config and taskRunner are set before ViewGroupHook receives this.
        hookViewGroupMethods();
    }

    // Reverses the XOR masking applied to the string constants
    private static String unmask(String masked)
    {
        // Same per-index XOR, cycling five values; e.g. index 3 uses 8.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 62;
                    break;
                case 1:
                    mask = 65;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private void hookViewGroupMethods()
    {
        try
        {
            // One listener instance serves both hooked methods.
            ViewGroupHook listener = new ViewGroupHook(this, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                EventGate.addListenerIfAbsentEnabled(ViewGroup.class.getDeclaredMethod(names[1], View.class), listener);
                EventGate.addListenerIfAbsentEnabled(ViewGroup.class.getDeclaredMethod(names[3], View.class), listener);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                EventGate.addListenerIfAbsentEnabled(ViewGroup.class.getDeclaredMethod(names[4], View.class), listener);
                EventGate.addListenerIfAbsentEnabled(ViewGroup.class.getDeclaredMethod(names[0], View.class), listener);
            }
            else
            {
                // Below Ice Cream Sandwich nothing is hooked.
                return;
            }
        } catch (NoSuchMethodException e) {
            // If the first lookup succeeded before the second failed, the first listener stays
            // registered.
            Log2.warning(TAG, names[2], e);
        }
    }

}
