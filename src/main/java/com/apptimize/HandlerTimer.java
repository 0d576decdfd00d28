/*
 * Keeps at most one delayed run of the task pending on the Handler at a time.
 */
package com.apptimize;

import android.os.Handler;

/** A one-shot timer on a Handler: schedule(delay) arms it again, fire() runs its task at once. */
class HandlerTimer {

	private final Handler handler;
	private final Runnable task;

	HandlerTimer(Handler handler, Runnable task) {
		this.handler = handler;
		this.task = task;
	}

	void schedule(long delayMillis) {
		// Removing first keeps repeated calls from queueing the task twice; only the latest delay
		// counts.
		handler.removeCallbacks(task);
		handler.postDelayed(task, delayMillis);
	}

	void fire() {
		// The pending post is cancelled, and the task runs on the calling thread, not the
		// handler's.
		handler.removeCallbacks(task);
		task.run();
	}
}
