/*
 * Holds messages in a pending list until start, then replays them in order to the core's
 * handleServiceMessage. After that, each message goes straight through on the caller's thread, and
 * stop makes new messages queue again.
 */
package com.apptimize;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's transport before it is initialized: there is no service to link to and the core
 * counts as the service process, so value events go straight to the core's own message handler,
 * once the transport is started (until then they wait).
 */
class LocalTransport implements EventTransport {

	private final SdkCore core;
	private final List<Message> pending = new ArrayList<Message>();
	/**
	 * Guarded by this object's lock, together with pending.
	 */
	private boolean started;

	LocalTransport(SdkCore core) {
		this.core = core;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void start() {
		List<Message> waiting;
		// The queue is swapped out under the lock and replayed outside it, so the core's handler
		// never runs while the lock is held.
		synchronized (this) {
			started = true;
			waiting = new ArrayList<Message>(pending);
			pending.clear();
		}
		for (Message msg : waiting) {
			core.handleServiceMessage(msg);
		}
	}

	@Override
	public synchronized void stop() {
		started = false;
	}

	@Override
	public void activate() {
		start();
	}

	@Override
	public void reportEvent(String featureKey, String name, long value, Object[] args) {
		// reportEvent and recordEvent build the same sync message and take the same path.
		deliver(EventBus.syncMessage(featureKey, name, value, args));
	}

	@Override
	public void recordEvent(String featureKey, String name, long value, Object[] args) {
		deliver(EventBus.syncMessage(featureKey, name, value, args));
	}

	private void deliver(Message msg) {
		synchronized (this) {
			// The check and the enqueue share the lock with start, so no message is added after
			// start has taken the list.
			if (!started) {
				pending.add(msg);
				return;
			}
		}
		core.handleServiceMessage(msg);
	}

	@Override
	public synchronized int getPendingCount() {
		// Counts only messages still waiting; the count stays 0 while started.
		return pending.size();
	}
}
