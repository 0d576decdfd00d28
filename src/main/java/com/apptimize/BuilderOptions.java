/*
 * Pairs a name with an insertion-ordered copy of the given values, so later changes to the
 * caller's map don't reach it.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** What an entry is made of: its name and its values. */
public final class BuilderOptions {

	final String name;
	final Map<String, Object> values;

	public BuilderOptions(String name, Map<String, ?> values) {
		this.name = name;
		this.values = new LinkedHashMap<String, Object>(values);
	}
}
