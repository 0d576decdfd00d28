/*
 * Forwards the session-info notification to the tracker as a sync request, and holds no state
 * besides the tracker.
 */
package com.apptimize;

/** The activity tracker's shared face. */
class SharedTrackerImpl implements SharedTracker {
    final ActivityTracker tracker;

    SharedTrackerImpl(ActivityTracker tracker) {
        this.tracker = tracker;
    }


    @Override
    public void sessionInfoSent() {
        this.tracker.requestSync();
    }
}
