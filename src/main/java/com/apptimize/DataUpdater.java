/*
 * The scheduled flag is the shared state. update sets it and asks the tracker for one refresh, and
 * refreshing clears it, so calls made between scheduling and the refresh's start collapse into
 * one. The configuration overload does no scheduling itself.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Brings the tracked views up to date: a new configuration goes to the binding queue, and
 * changes on screen (layout, scroll, loaded items) refresh the view trees once on the main thread.
 */
class DataUpdater {
    private final ActivityTracker tracker;
    private final DataSource dataSource;
    private final JSONObject settings;
    private final MainThreadHelper mainThread;
    private String currentKey;
    private boolean scheduled;

    DataUpdater(ActivityTracker tracker, DataSource dataSource, JSONObject settings, MainThreadHelper mainThread) {
        this.tracker = tracker;
        this.dataSource = dataSource;
        this.settings = settings;
        this.mainThread = mainThread;
    }

    /** A new configuration becomes the binding queue's current one; its listeners refresh the views. */
    void update(JSONObject configuration) {
        this.tracker.bindingQueue.setCurrent(configuration);
    }

    /** Schedules one refresh of the view trees, however often it is called before that runs. */
    void update() {
        synchronized (this) {
            // For example, three calls before the refresh starts make one scheduleRefresh. A
            // fourth call, after refreshing has cleared the flag, schedules another. The tracker
            // call is made outside the lock.
            if (this.scheduled) {
                return;
            }
            this.scheduled = true;
        }
        this.tracker.scheduleRefresh(false);
    }

    /** Refreshes the view trees now when on the main thread, else schedules it. */
    void refresh() {
        // On the main thread the refresh runs now and leaves the flag alone. From any other thread
        // it goes through the coalescing path.
        if (AppUtils.isMainThread()) {
            this.mainThread.runGuarded(new RefreshViewsTask(this.tracker, false));
        } else {
            update();
        }
    }

    /** Called as a refresh starts: later changes schedule a new one. */
    synchronized void refreshing() {
        this.scheduled = false;
    }

    /** The key of the activity configuration in use. */
    synchronized void setCurrentKey(String key) {
        this.currentKey = key;
    }
}
