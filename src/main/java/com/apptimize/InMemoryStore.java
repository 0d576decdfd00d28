/*
 * A map guarded by the instance's lock, so get, put, find and clear may be called from any thread;
 * entries keep their insertion order.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** The default store: values kept in this process's memory. */
public class InMemoryStore implements Store {
	/**
	 * LinkedHashMap keeps first-insertion order; putting an existing key replaces its value in
	 * place.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	@Override
	public synchronized Object get(String key) {
		return values.get(key);
	}

	@Override
	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	@Override
	public synchronized Map<String, Object> find(EntryFilter filter) {
		// A fresh map of the matching entries: the filter runs while the lock is held, and later
		// changes to the store do not show in the result.
		Map<String, Object> found = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (filter.matches(entry)) {
				found.put(entry.getKey(), entry.getValue());
			}
		}
		return found;
	}

	@Override
	public synchronized void clear() {
		values.clear();
	}
}
