/*
 * All state is guarded by the instance monitor; awaitPending waits on that same monitor and
 * release wakes it. A caller that gets false from isPending owns the download and must call
 * release, or waiters sit out the full wait.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The image loader's disk cache bookkeeping. It keeps the downloads under way, so that a second
 * request for the same image waits for the first one (isPending claims the download, release ends
 * it), and the image bytes that arrived in server messages (store), which are written to the
 * fetcher's cache files when a generation of requests is finished (flush). An image that is loaded
 * into memory meanwhile is evicted from the bytes to write.
 */
class DiskCache {

	/**
	 * The total time awaitPending may wait, measured from its entry.
	 */
	private static final long PENDING_WAIT_MILLIS = 15000;

	final ImageLoader loader;
	private final Set<URI> pending = new HashSet<URI>();
	private final Map<URI, byte[]> unwritten = new LinkedHashMap<URI, byte[]>();

	DiskCache(ImageLoader loader) {
		this.loader = loader;
	}

	/** True when another download of the uri is under way; otherwise this caller's download is registered. */
	synchronized boolean isPending(URI uri) {
		return !pending.add(uri);
	}

	/** Waits until the download of the uri under way ends (or for at most the download timeout). */
	synchronized void awaitPending(URI uri) {
		final long end = System.currentTimeMillis() + PENDING_WAIT_MILLIS;
		long left;
		// The loop rechecks after each wake, because notifyAll wakes waiters for every uri and
		// wait can return early. left shrinks, so the total never exceeds the limit.
		while (pending.contains(uri) && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the wait ends without the download having
				// finished.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	synchronized void release(URI uri) {
		if (pending.remove(uri)) {
			// Only releasing a uri that was pending wakes the waiters.
			notifyAll();
		}
	}

	synchronized void store(URI uri, byte[] content) {
		unwritten.put(uri, content);
	}

	synchronized void evict(URI uri) {
		unwritten.remove(uri);
	}

	/** Writes the stored bytes to the fetcher's cache files. */
	static void flush(DiskCache cache) {
		final Map<URI, byte[]> entries;
		synchronized (cache) {
			// Copied and cleared under the lock, then written outside it, so store and release
			// aren't held up by disk writes. Bytes stored meanwhile wait for the next flush.
			entries = new LinkedHashMap<URI, byte[]>(cache.unwritten);
			cache.unwritten.clear();
		}
		for (Map.Entry<URI, byte[]> entry : entries.entrySet()) {
			cache.loader.fetcher.writeToDisk(entry.getKey(), entry.getValue());
		}
	}
}
