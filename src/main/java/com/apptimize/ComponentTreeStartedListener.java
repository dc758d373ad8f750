/*
 * For a component activity, calls EventGate.stopTracking, records that activity's component and
 * sets it in the tree. Otherwise it calls EventGate.startTracking, records the tree's fallback for
 * the activity and sets no component. Both paths key the update by ActivityKeys.keyOf.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Records the component for a started activity and updates the activity in the component tree.
 */
class ComponentTreeStartedListener implements ActivityListener {
  final ComponentTree componentTree;

  ComponentTreeStartedListener(ComponentTree componentTree) {
    this.componentTree = componentTree;
  }

  @Override
  public void onActivity(Activity activity) {
    if (componentTree.isComponentActivity(activity)) {
      EventGate.stopTracking();
      componentTree.screenTracker.record(componentTree.componentFor(activity).getComponent());
      componentTree.updateActivity(componentTree.componentFor(activity), ActivityKeys.keyOf(activity));
      if (GuardState.mode == 0) {
        return;
      }
    }
    EventGate.startTracking();
    componentTree.screenTracker.record(componentTree.fallbackFor(activity));
    componentTree.updateActivity(null, ActivityKeys.keyOf(activity));
  }
}
