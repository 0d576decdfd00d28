/*
 * Every instance equals every other and hashes to 0, so all instances are interchangeable.
 */
package com.apptimize;

/** The typed form of JSON null. */
public final class JsonValue {

	@Override
	public boolean equals(Object other) {
		return other instanceof JsonValue;
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
