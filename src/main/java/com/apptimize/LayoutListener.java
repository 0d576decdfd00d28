/*
 * A global layout listener whose callback runs after each layout pass of the observed tree and
 * calls update on the tracker's dataUpdater.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** Refreshes the tracked views when a layout pass changed them. */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityTracker tracker;

    LayoutListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        this.tracker.dataUpdater.update();
    }
}
