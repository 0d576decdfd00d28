/*
 * A Counter whose run logs the loaded items under ActivityTracker's log tag; the tracker and
 * handle are kept alongside the items.
 */
package com.apptimize;

import java.util.List;

/** Run by the resource provider once an activity configuration's items are loaded: logs them. */
class ItemsCallback extends Counter {
    final ActivityTracker tracker;
    final Integer handle;
    final List<Item> items;

    ItemsCallback(ActivityTracker tracker, Integer handle, List<Item> items) {
        this.tracker = tracker;
        this.handle = handle;
        this.items = items;
    }

    @Override
    public void run() {
        EventLogger.logList(ActivityTracker.logTag, this.items);
    }
}
