/*
 * Forwards each view-tree scroll change to the tracker's dataUpdater, calling update once per
 * event.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollForwarder implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityTracker tracker;
    
    ScrollForwarder(final ActivityTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onScrollChanged() {
        this.tracker.dataUpdater.update();
    }
}
