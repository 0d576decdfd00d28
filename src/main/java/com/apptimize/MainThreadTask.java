/*
 * Wraps a Callback as a Runnable that defers to Dispatcher.run under AppUtils' log tag.
 */
package com.apptimize;

/** Runs a callback on the thread it is posted to, logging what it throws. */
final class MainThreadTask implements Runnable {
	final Callback callback;

	MainThreadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		Dispatcher.run(AppUtils.logTag, callback);
	}
}
