/*
 * Decides whether a key is in scope with String.startsWith on the stored prefix; a null key throws
 * NullPointerException.
 */
package com.apptimize;

/** Which of the data store's parameters a read covers: those whose keys begin with the scope's prefix. */
final class ParameterScope {

	private final String prefix;

	private ParameterScope(String prefix) {
		this.prefix = prefix;
	}

	static ParameterScope all() {
		return new ParameterScope("");
	}

	boolean includes(String key) {
		return key.startsWith(prefix);
	}
}
