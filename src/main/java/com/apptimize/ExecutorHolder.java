/*
 * Two static executors that are created when the class first loads and are never shut down.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The library's shared executors; their threads are daemons so they never keep the app alive. */
public final class ExecutorHolder {

	/** The library's own background thread: tasks run one at a time, in order. */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreads());
	/** Background work that may run side by side (e.g. main-thread tasks when there is no main looper). */
	public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(daemonThreads());

	private ExecutorHolder() {
	}

	/**
	 * Keeps the default factory's thread names and priority and changes only the daemon flag.
	 */
	private static ThreadFactory daemonThreads() {
		final ThreadFactory base = Executors.defaultThreadFactory();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = base.newThread(r);
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
