/*
 * Connects a BindingQueue trigger to the tracker: each onTriggered asks ActivityTracker to
 * schedule a refresh with false.
 */
package com.apptimize;

class ForwardingCallback implements BindingQueue.Listener {
    final ActivityTracker tracker;
    
    ForwardingCallback(final ActivityTracker tracker) {
        this.tracker = tracker;
    }
    
    @Override
    public void onTriggered() {
        this.tracker.scheduleRefresh(false);
    }
}
