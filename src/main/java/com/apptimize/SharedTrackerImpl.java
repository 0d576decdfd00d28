package com.apptimize;

/** The activity tracker's shared face. */
class SharedTrackerImpl implements SharedTracker {
    final ActivityTracker tracker;

    private SharedTrackerImpl(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    SharedTrackerImpl(ActivityTracker tracker, AccessMarker marker) {
        this(tracker);
    }

    @Override
    public void sessionInfoSent() {
        this.tracker.requestSync();
    }
}
