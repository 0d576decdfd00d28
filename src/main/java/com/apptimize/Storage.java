/*
 * Keeps a main-looper Handler and the single EventBus attached to it; every HandlerTimer it
 * creates shares that handler, so timer callbacks run on the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * The lifecycle host's store: it is attached to one event bus, and it makes the timers that the
 * lifecycle parts arm and fire on the main thread.
 */
public class Storage {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private EventBus events;

	/** Attaches the host's event bus; a store serves one bus only. */
	public synchronized void attach(EventBus events) {
		// Attaching the same bus again is a no-op; only a different second bus throws.
		if (this.events != null && this.events != events) {
			throw new IllegalStateException();
		}
		this.events = events;
	}

	public HandlerTimer createTimer(Callback task) {
		return new HandlerTimer(handler, task);
	}
}
