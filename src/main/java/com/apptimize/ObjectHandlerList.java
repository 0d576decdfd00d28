/*
 * Adds nothing to ActivityHandlerList; it exists as a distinct type.
 */
package com.apptimize;

/** The handlers bound for an object's view. */
class ObjectHandlerList extends ActivityHandlerList {

    ObjectHandlerList(ActivityTracker tracker, Child root) {
        super(tracker, root);
    }
}
