/*
 * Runnable carrying a style version and a style list for a ComponentTree. run hands a
 * StyleActivityListener built from this task to the tree's activity monitor through
 * runWithActivity.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask implements Runnable {


    final Integer styleVersion;
    final List styles;
    final ComponentTree tree;

    StyleUpdateTask(ComponentTree tree, Integer version, List styles) {
        this.tree = tree;
        this.styleVersion = version;
        this.styles = styles;
    }

    @Override
    public void run() {

        tree.activityMonitor.runWithActivity(new StyleActivityListener(this));
    }
}
