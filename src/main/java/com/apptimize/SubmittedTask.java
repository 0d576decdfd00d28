/*
 * Adapts a Callback to Runnable so that it can be submitted to TaskExecutor's pool.
 */
package com.apptimize;

/** A task on the TaskExecutor's thread pool; what it throws is logged, so the pool goes on. */
class SubmittedTask implements Runnable {

	final TaskExecutor executor;
	final Callback task;

	SubmittedTask(TaskExecutor executor, Callback task) {
		this.executor = executor;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			task.run();
		} catch (RuntimeException e) {
			Logger.error(TaskExecutor.TAG, task.getDescription(), e);
		}
	}
}
