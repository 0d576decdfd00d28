package com.apptimize;

class ForwardingCallback implements BindingQueue.Listener {
    final ActivityTracker tracker;
    
    private ForwardingCallback(final ActivityTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onTriggered() {
        ActivityTracker.access$4000(this.tracker, false);
    }

    ForwardingCallback(final ActivityTracker tracker, final AccessMarker marker) {
        this(tracker);
    }
}
