/*
 * Runs one waiting task with its activity and, when a tracer is active, logs the task as an event
 * before the run.
 */
package com.apptimize;

import android.app.Activity;

/** Runs one waiting task with the activity it waited for, traced as an event. */
class CallbackRunnable extends Callback {

	final UiThreadDispatcher dispatcher;
	final IdentifiedObject task;
	final Activity activity;

	CallbackRunnable(UiThreadDispatcher dispatcher, IdentifiedObject task, Activity activity) {
		this.dispatcher = dispatcher;
		this.task = task;
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			if (CallTracer.current != null) {
				CallTracer.current.logEvent(task);
			}
			task.run(activity);
		} finally {
			// Popping in finally keeps the tracer's pop matched with its logEvent even when the
			// task throws.
			if (CallTracer.current != null) {
				CallTracer.current.pop();
			}
		}
	}
}
