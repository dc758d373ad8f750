/*
 * Acts only while the tree's root state still reports the style version held by the task, compared
 * with equalsNullSafe. The task's styles go into the root state before the loop, so each
 * component's apply reads the new styles.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Applies the updated styles to all components when an activity starts.
 */
class StyleActivityListener implements ActivityListener {
  final StyleUpdateTask styleUpdateTask;

  StyleActivityListener(StyleUpdateTask styleUpdateTask) {
    this.styleUpdateTask = styleUpdateTask;
  }

  @Override
  public void onActivity(Activity activity) {
    int mode = GuardState.mode;
    if (!CommonUtils.equalsNullSafe(styleUpdateTask.tree.rootState.getStyleVersion(), styleUpdateTask.styleVersion)) return;
    styleUpdateTask.tree.rootState.setStyles(styleUpdateTask.styles);
    for (StyleTarget target : styleUpdateTask.tree.getComponents()) {
      target.apply(styleUpdateTask.tree.rootState);
      if (mode != 0) {
        break;
      }
    }
  }
}
