/*
 * JSONObject built from a view's scroll offsets, read through getScrollX and getScrollY at
 * construction, that also keeps the binder and the view it was made for.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {
    final ViewBinder binder;
    final View view;

    ScrollPositionJson(ViewBinder binder, View view) throws JSONException {
        this.binder = binder;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
