package com.apptimize;

class ForwardingCallback implements BindingQueue.Listener {
    final ActivityTracker tracker;
    
    private ForwardingCallback(final ActivityTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onTriggered() {
        this.tracker.scheduleRefresh(false);
    }

    ForwardingCallback(final ActivityTracker tracker, final AccessMarker marker) {
        this(tracker);
    }
}
