/*
 * Stateless helpers: run swallows runtime exceptions, and schedule chooses between posting to a
 * handler and running inline.
 */
package com.apptimize;

import android.os.Handler;

/**
 * The static half of the library's dispatching: run a task under a log tag, or schedule it on a handler.
 * The instance dispatcher is UiThreadDispatcher.
 */
public final class Dispatcher {

	private Dispatcher() {
	}

	/** Runs the task now on this thread; an exception it throws is logged under the tag and goes no further. */
	public static void run(String tag, Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			Logger.exception(tag, describe(task), e);
		}
	}

	/** Posts the task to the handler's thread; without a handler it runs now. */
	public static void schedule(Handler handler, Runnable task) {
		if (handler == null) {
			// Without a handler, the task runs inline on the caller's thread, still guarded by
			// run.
			run(Apptimize.TAG, task);
		} else {
			handler.post(task);
		}
	}

	private static String describe(Runnable task) {
		// A Callback is logged by its own description, anything else by its toString.
		return task instanceof Callback ? ((Callback) task).getDescription() : String.valueOf(task);
	}
}
