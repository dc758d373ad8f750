/*
 * Static helper that fills a StringHolder from the manifest and returns that same holder.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app key that the app declares in its manifest meta-data.
 */
class ConfigLoader {
    static final String APP_KEY = "app_key";

    static StringHolder load(Context context, StringHolder holder) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When there is no meta-data or no app key, the holder is returned unchanged.
            if (info.metaData != null && info.metaData.getString(APP_KEY) != null) {
                StringHolder.setValue(holder, info.metaData.getString(APP_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log2.warning(DeviceInfo.TAG, APP_KEY, e);
        }
        return holder;
    }
}
