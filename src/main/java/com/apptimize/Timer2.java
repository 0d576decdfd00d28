package com.apptimize;

import android.os.Handler;

/** A one-shot timer on a Handler: schedule(delay) arms it again, fire() runs its task at once. */
class Timer2 {

	private final Handler handler;
	private final Runnable task;

	Timer2(Handler handler, Runnable task) {
		this.handler = handler;
		this.task = task;
	}

	void schedule(long delayMillis) {
		handler.removeCallbacks(task);
		handler.postDelayed(task, delayMillis);
	}

	void fire() {
		handler.removeCallbacks(task);
		task.run();
	}
}
