/*
 * Forwards activity lifecycle callbacks to one ComponentTree: creation, resume and stop reach its
 * handlers, while resume and pause attach and detach the activity on the tree's activityMonitor,
 * with the attach done before handleResumed. The started, destroyed and save-state callbacks do
 * nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityCallbacks {
  final ComponentTree componentTree;
  ActivityLifecycleAdapter(ComponentTree componentTree) {
    this.componentTree = componentTree;
  }

  @Override public void onActivityCreated(Activity activity) {
    componentTree.handleCreated(activity);
  }

  @Override public void onActivityResumed(Activity activity) {
    componentTree.activityMonitor.attach(activity);
    componentTree.handleResumed(activity);
  }

  @Override public void onActivityPaused(Activity activity) {
    componentTree.activityMonitor.detach(activity);
  }

  @Override public void onActivityStarted(Activity activity) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
    componentTree.handleStopped(activity);
  }
}
