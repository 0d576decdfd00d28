/*
 * A Runnable that asks the fetcher to deliver one URI for the generation given at construction.
 */
package com.apptimize;

import java.net.URI;

/** Loads one image, from the disk cache or the network, for a generation of requests. */
class LoadTask implements Runnable {

	final ImageFetcher fetcher;
	final URI uri;
	final int generation;

	LoadTask(ImageFetcher fetcher, URI uri, int generation) {
		this.fetcher = fetcher;
		this.uri = uri;
		this.generation = generation;
	}

	@Override
	public void run() {
		fetcher.deliver(uri, generation);
	}
}
