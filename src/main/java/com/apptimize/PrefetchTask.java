/*
 * Copies the URI set into a list when constructed, then delivers each URI in turn when run, so
 * later changes to the caller's set do not affect a queued task.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Loads a set of images ahead of their requests, so that they are in the disk cache; they belong to
 * no generation of requests (-1), so no request's callbacks run for them.
 */
class PrefetchTask implements Runnable {

	static final int NO_GENERATION = -1;

	final ImageFetcher fetcher;
	final List<URI> uris;

	PrefetchTask(ImageFetcher fetcher, Set<URI> uris) {
		this.fetcher = fetcher;
		this.uris = new ArrayList<URI>(uris);
	}

	@Override
	public void run() {
		for (URI uri : uris) {
			fetcher.deliver(uri, NO_GENERATION);
		}
	}
}
