/*
 * On each resume, if the activity has a window, passes its decor view and the activity to the
 * tracker, which records that activity's visibility.
 */
package com.apptimize;

import android.app.Activity;
import android.view.Window;

/**
 * While the method hooks are active, records for each resumed activity's window whether the
 * activity is tracked, so that hooked views can be told apart.
 */
class ActiveAppListener implements LifecycleListener {
    final ActivityTracker tracker;

    ActiveAppListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }


    @Override
    public void onResume(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            this.tracker.putActivityVisibility(window.getDecorView(), activity);
        }
    }
}
