/*
 * A Runnable carrying one activity; running it asks the dispatcher to drain the tasks that wait
 * for that activity.
 */
package com.apptimize;

import android.app.Activity;

/** Posted to an activity's UI thread: runs the tasks that wait for that activity. */
class ActivityRunnable implements Runnable {

	final UiThreadDispatcher dispatcher;
	final Activity activity;

	ActivityRunnable(UiThreadDispatcher dispatcher, Activity activity) {
		this.dispatcher = dispatcher;
		this.activity = activity;
	}

	@Override
	public void run() {
		dispatcher.drainCallbacks(activity);
	}
}
