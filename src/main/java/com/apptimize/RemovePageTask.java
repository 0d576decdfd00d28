/*
 * When run, removes one page from the tracker's page caches; a page that is already gone leaves
 * them unchanged.
 */
package com.apptimize;

/** Forgets a page that is no longer shown. */
class RemovePageTask extends Counter {
    final ActivityTracker tracker;
    final PageRef page;

    RemovePageTask(ActivityTracker tracker, PageRef page) {
        this.tracker = tracker;
        this.page = page;
    }

    @Override
    public void run() {
        this.tracker.pageCaches.remove(this.page);
    }
}
