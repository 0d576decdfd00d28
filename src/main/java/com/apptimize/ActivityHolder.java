/*
 * Keeps the currently resumed activity and a FIFO queue of tasks that wait for it. All methods are
 * synchronized on the holder, so lifecycle calls and draining threads see one consistent state.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

/** Holds the resumed activity of a UiThreadDispatcher and the tasks that wait to run with it. */
class ActivityHolder {

	final UiThreadDispatcher dispatcher;
	/**
	 * A weak reference, so holding the resumed activity here does not keep it reachable after the
	 * platform drops it.
	 */
	private WeakReference<Activity> activity = new WeakReference<Activity>(null);
	private final Queue<IdentifiedObject> tasks = new ArrayDeque<IdentifiedObject>();

	ActivityHolder(UiThreadDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	synchronized void resumed(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	synchronized void paused(Activity activity) {
		// Cleared only when the pausing activity is the one held, so a late pause of an older
		// activity does not wipe a newer resumed one.
		if (this.activity.get() == activity) {
			this.activity = new WeakReference<Activity>(null);
		}
	}

	synchronized Activity getActivity() {
		return activity.get();
	}

	synchronized void add(IdentifiedObject task) {
		tasks.add(task);
	}

	/** The next waiting task, while the given activity is still the resumed one; else null. */
	synchronized IdentifiedObject poll(Activity activity) {
		// When the activity is no longer the resumed one, tasks stay queued for the next activity
		// instead of being dropped.
		if (activity == null || this.activity.get() != activity) {
			return null;
		}
		return tasks.poll();
	}
}
