/*
 * Reads the smallest screen width in dp from an Android Configuration.
 */
package com.apptimize;

import android.content.res.Configuration;

class ScreenUtils
{
    public static int getSmallestScreenWidthDp(Configuration screenConfig)
    {
        return screenConfig.smallestScreenWidthDp;
    }
}
