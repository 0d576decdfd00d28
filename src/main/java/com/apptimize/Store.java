/*
 * Interface only: get and put by key, a lookup filtered by an EntryFilter, and clear.
 */
package com.apptimize;

import java.util.Map;

/** A store of named values. */
public interface Store {

	Object get(String key);

	void put(String key, Object value);

	/** The entries that the filter matches. */
	Map<String, Object> find(EntryFilter filter);

	void clear();
}
