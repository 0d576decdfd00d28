/*
 * Has two modes: when a tracker is set, running it binds that tracker's activity; otherwise it
 * hands its wrapped task to the dispatcher's guarded run.
 */
package com.apptimize;

/**
 * Runs a task guarded by its UiThreadDispatcher once a view's thread takes it
 * (the (UiThreadDispatcher, Counter) constructor), or by an ActivityTracker (the other constructor).
 */
class ActivityTask extends Counter {

	final UiThreadDispatcher dispatcher;
	final Counter task;
	ActivityTracker tracker;

	ActivityTask(UiThreadDispatcher dispatcher, Counter task) {
		this.dispatcher = dispatcher;
		this.task = task;
	}

	/** Posted by the activity tracker to bind the activity it registered. */
	ActivityTask(ActivityTracker tracker) {
		// Uses the tracker's main-thread helper as the dispatcher, with no wrapped task, since
		// run() returns right after bindActivity in this mode.
		this(tracker.mainThread, null);
		this.tracker = tracker;
	}

	@Override
	public void run() {
		if (tracker != null) {
			tracker.bindActivity();
			return;
		}
		dispatcher.runGuarded(task);
	}
}
