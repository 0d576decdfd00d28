/*
 * Translates Activity life-cycle callbacks into ActivityLifecycleTracker calls. Starts and
 * restarts register the activity and report it resumed, pauses and resumes pass straight through,
 * and destroys remove it from the tracker's started set.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Listen for Activity life-cycle events and forward them to the tracker as needed
 */
class ActivityCallbacks implements LifecycleListener {

    private final ActivityLifecycleTracker tracker;

    ActivityCallbacks(ActivityLifecycleTracker activityLifecycleTracker) {
        this.tracker = activityLifecycleTracker;
    }


    @Override
    public void onStart(Activity activity) {
        tracker.trackActivity(activity);
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onPause(Activity activity) {
        tracker.markPaused(activity);
    }

    @Override
    public void onResume(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
        // Handled like onStart()
        onStart(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        boolean stopCalled = false;
        synchronized (tracker) {
            // Activities that were never started here, or were already removed, return early, so a
            // second destroy cannot trigger a second stop.
            if(!tracker.startedActivities.contains(activity)) {
                return;
            }
            tracker.startedActivities.remove(activity);

            if (tracker.startedActivities.isEmpty()) {
                stopCalled = true;
            }
        }
        // Stop handling runs only once the last started activity is gone, and only after the
        // tracker lock has been released.
        if(stopCalled) {
            tracker.handleStop(!tracker.isCalledFromStackTrace());
        }
    }
}
