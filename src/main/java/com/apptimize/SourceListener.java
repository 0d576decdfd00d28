/*
 * Routes a configuration to the whole tracker when no activity is given, and otherwise to that one
 * activity.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** Applies the configurations that the event source publishes to the tracked views. */
class SourceListener {
    final ActivityTracker tracker;

    SourceListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }


    void onConfiguration(Activity activity, JSONObject configuration) {
        if (activity == null) {
            this.tracker.applyConfig(configuration);
        } else {
            this.tracker.applyActivityConfig(activity, configuration);
        }
    }
}
