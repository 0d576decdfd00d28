/*
 * Forwards a change in the binding manager's handlers to the activity tracker, which refreshes
 * every tracked view.
 */
package com.apptimize;

/** Refreshes all tracked views when the binding manager's handlers change. */
class BindingListener {
    final ActivityTracker tracker;

    BindingListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }


    void onHandlersChanged() {
        this.tracker.refreshAll();
    }
}
