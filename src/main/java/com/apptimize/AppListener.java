/*
 * Starts tracking an activity's views when it resumes and, when it pauses, drops its handlers
 * before notifying the tracker.
 */
package com.apptimize;

import android.app.Activity;

/** Tracks the views of each activity while it is resumed. */
class AppListener implements LifecycleListener {
    final ActivityTracker tracker;

    AppListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }


    @Override
    public void onResume(Activity activity) {
        this.tracker.registerActivity(activity);
    }

    @Override
    public void onPause(Activity activity) {
        this.tracker.removeActivityHandlers(activity);
        this.tracker.notifyActivity(activity);
    }
}
