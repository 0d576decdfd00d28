/*
 * Wraps a Counter so that, when run on the executor's thread, it hands the task to the
 * dispatcher's runGuarded.
 */
package com.apptimize;

/** Runs a task guarded by its UiThreadDispatcher on the background executor's thread. */
class DispatchTask extends Counter {

	final UiThreadDispatcher dispatcher;
	final Counter task;

	DispatchTask(UiThreadDispatcher dispatcher, Counter task) {
		this.dispatcher = dispatcher;
		this.task = task;
	}

	@Override
	public void run() {
		dispatcher.runGuarded(task);
	}
}
