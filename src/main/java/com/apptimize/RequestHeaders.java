/*
 * Collects header pairs in insertion order; setting a name again replaces its value but keeps its
 * first position, and set returns this for chaining.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** The headers sent with a request to the server. */
public final class RequestHeaders {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public RequestHeaders set(String name, String value) {
		values.put(name, value);
		return this;
	}

	Map<String, String> asMap() {
		return values;
	}
}
