/*
 * Wraps one store and empties it on clear. The no-argument constructor takes the store that
 * DefaultFactory.create returns.
 */
package com.apptimize;

/** Keeps the configuration values in a store (the default store unless one is handed in). */
public class ConfigManager {
	private final Store store;

	public ConfigManager() {
		this(DefaultFactory.create());
	}

	public ConfigManager(Store store) {
		this.store = store;
	}

	public Store getStore() {
		return store;
	}

	/** Drops every value. */
	public void clear() {
		store.clear();
	}
}
