/*
 * Writes the display's full real size into the caller's Point.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.Display;

class DisplayUtil
{
    public static void readRealSize(Display display, Point size)
    {
        display.getRealSize(size);
    }
}
