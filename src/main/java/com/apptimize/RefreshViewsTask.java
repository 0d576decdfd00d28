/*
 * When run, tells the tracker's data updater that a refresh is under way, then goes through every
 * tracked view tree node. On each node it re-reads the children and then the node's own state.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * Refreshes every view tree the activity tracker keeps: re-reads their children and state.
 * A forced refresh first re-applies all values, frozen trees included.
 */
class RefreshViewsTask extends Counter {
    final ActivityTracker tracker;
    final boolean force;

    RefreshViewsTask(ActivityTracker tracker, boolean force) {
        this.tracker = tracker;
        this.force = force;
    }

    @Override
    public void run() {
        this.tracker.dataUpdater.refreshing();
        for (ViewTreeNode node : this.tracker.getAllTrackers()) {
            if (this.force) {
                // Re-applying comes before the two refresh calls, so on a forced run they read the
                // re-applied values.
                node.applyUpdate(true, new HashSet<ConfigNode>());
            }
            node.refreshChildren();
            node.refresh();
        }
    }
}
