/*
 * Runs the callbacks stored under one loader generation, each in list order.
 */
package com.apptimize;

import java.util.List;

/** Runs, once, the callbacks of a generation of image requests whose images are all loaded. */
class RequestFinishedTask extends Counter {

	final ImageLoader loader;
	final int generation;

	RequestFinishedTask(ImageLoader loader, int generation) {
		this.loader = loader;
		this.generation = generation;
	}

	@Override
	public void run() {
		// Removing the list before running it means a second run for the same generation finds
		// null and does nothing.
		List<Counter> callbacks = loader.callbacksByGeneration.remove(generation);
		if (callbacks == null) {
			return;
		}
		for (Counter callback : callbacks) {
			callback.run();
		}
	}
}
