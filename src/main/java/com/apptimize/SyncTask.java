/*
 * A Counter task that, when the tracker's main thread has a current activity, logs the tracker's
 * JSON of that activity's views.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONException;

/** Writes the views of the tracked activity to the event log. */
class SyncTask extends Counter {
    final ActivityTracker tracker;

    SyncTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Activity activity = this.tracker.mainThread.getActivity();
        // With no activity there is nothing to describe, so the run ends quietly.
        if (activity == null) {
            return;
        }
        try {
            EventLogger.logValue(ActivityTracker.logTag, this.tracker.getViewsJson(activity));
        } catch (JSONException e) {
            Logger.error(ActivityTracker.logTag, "", e);
        }
    }
}
