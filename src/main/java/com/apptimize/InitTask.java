/*
 * A Runnable that calls ensureCacheDirectory on the fetcher it was given.
 */
package com.apptimize;

/** Creates the fetcher's cache directory on its executor. */
class InitTask implements Runnable {

	final ImageFetcher fetcher;

	InitTask(ImageFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public void run() {
		fetcher.ensureCacheDirectory();
	}
}
