/*
 * A list of one activity's handlers tied to its tracker, always created with the root handler at
 * index 0.
 */
package com.apptimize;

import java.util.ArrayList;

/** The handlers bound for one activity, page or object: its root handler first. */
class ActivityHandlerList extends ArrayList<Child> {
    final ActivityTracker tracker;

    ActivityHandlerList(ActivityTracker tracker, Child root) {
        this.tracker = tracker;
        add(root);
    }
}
