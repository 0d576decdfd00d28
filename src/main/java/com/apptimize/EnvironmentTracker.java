package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows who the user is (the data store's user info) against the config in force. Each update
 * compares the user info with the last one seen and tells the listeners (ResultListener); when it
 * changed, the evaluation is refreshed (RefreshTask, which runs only while the core is enabled).
 * The listeners then hear the config's result, whether the core is running, and that the update is
 * complete. Each update is timed (TimingRecord).
 */
public class EnvironmentTracker {

	final ExperimentEvaluator reporter;
	private final LifecycleHost env;
	private final DataStore store;
	private final List<ResultListener> listeners = new CopyOnWriteArrayList<ResultListener>();
	private UserInfo last;
	private volatile TimingRecord lastTiming;

	public EnvironmentTracker(ExperimentEvaluator reporter, DataStore store, LifecycleHost env) {
		this.reporter = reporter;
		this.store = store;
		this.env = env;
	}

	public void addListener(ResultListener listener) {
		listeners.add(listener);
	}

	public void update(ExperimentConfig config) {
		long start = TimeSource.now();
		UserInfo current = store.getUserInfo();
		UserInfo previous;
		synchronized (this) {
			previous = last;
			last = current;
		}
		Comparison comparison = Comparison.of(previous, current);
		for (ResultListener listener : listeners) {
			listener.onCompare(previous, current, comparison);
		}
		if (comparison.isChanged()) {
			new RefreshTask(this, env).run();
		}
		boolean running = env.getReporter().isEnabled();
		for (ResultListener listener : listeners) {
			listener.onResult(running, config);
		}
		long end = TimeSource.now();
		lastTiming = new TimingRecord(this, start, end, end - start);
		for (ResultListener listener : listeners) {
			listener.onComplete();
		}
	}

	public TimingRecord getLastTiming() {
		return lastTiming;
	}
}
