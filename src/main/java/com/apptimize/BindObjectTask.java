/*
 * Binds one object's view to the activity tracker in a fixed order. It fetches the object's
 * handlers, gets the object's view tree, attaches the layout and scroll listeners to the view, and
 * then syncs the object's handlers.
 */
package com.apptimize;

import android.view.View;

/** Starts tracking an object's view: its tree, its handlers and the layout and scroll listeners. */
class BindObjectTask extends Counter {
    final ActivityTracker tracker;
    final Object obj;
    final View view;
    final Integer clientHandle;

    BindObjectTask(ActivityTracker tracker, Object obj, View view, Integer clientHandle) {
        this.tracker = tracker;
        this.obj = obj;
        this.view = view;
        this.clientHandle = clientHandle;
    }

    @Override
    public void run() {
        this.tracker.getObjectHandlers(this.obj, this.clientHandle);
        ViewTreeNode viewTracker = this.tracker.getObjectTracker(this.obj, this.view, this.clientHandle);
        this.tracker.attachListeners(viewTracker, this.view);
        this.tracker.syncObjectHandlers(this.obj);
    }
}
