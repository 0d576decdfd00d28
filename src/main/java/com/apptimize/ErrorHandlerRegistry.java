/*
 * Runs a task, then logs and swallows any RuntimeException it throws, together with the task's
 * string form; Error subclasses are not caught and still propagate.
 */
package com.apptimize;

/** Runs the library's tasks so that a failing task is logged and never reaches the app's code. */
public final class ErrorHandlerRegistry {
	static final String TAG = ErrorHandlerRegistry.class.getSimpleName();

	private ErrorHandlerRegistry() {
	}

	public static void execute(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			Logger.exception(TAG, String.valueOf(task), e);
		}
	}
}
