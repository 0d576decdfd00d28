/*
 * A distinct type over ActivityHandlerList with the same behaviour.
 */
package com.apptimize;

/** The handlers bound for a page. */
class PageHandlerList extends ActivityHandlerList {

    PageHandlerList(ActivityTracker tracker, Child root) {
        super(tracker, root);
    }
}
