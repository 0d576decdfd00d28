package com.apptimize;

/** Refreshes all tracked views when the binding manager's handlers change. */
class BindingListener {
    final ActivityTracker tracker;

    private BindingListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    BindingListener(ActivityTracker tracker, AccessMarker marker) {
        this(tracker);
    }

    void onHandlersChanged() {
        this.tracker.refreshAll();
    }
}
