package com.apptimize;

import java.util.Map;

/**
 * A predicate for matching entries of a map.
 */
public interface EntryFilter {
	/**
	 * Applies the filter to a given entry.
	 * @return true if the filter matches the given entry.
	 */
	boolean matches(Map.Entry<String, Object> entry);
}
