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
  public void onActivityStarted(Activity activity) {
    int mode = GuardState.mode;
    if (!ObjectUtils.equal(styleUpdateTask.componentTree.options.getStyleVersion(), styleUpdateTask.styleVersion)) return;
    styleUpdateTask.componentTree.options.setStyles(styleUpdateTask.styles);
    for (StyleTarget target : styleUpdateTask.componentTree.getComponents()) {
      target.apply(styleUpdateTask.componentTree.options);
      if (mode != 0) {
        break;
      }
    }
  }
}
