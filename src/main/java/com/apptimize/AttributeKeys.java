/*
 * Holds the keys of attributes that the library sets itself.
 */
package com.apptimize;

/** The keys of the attributes that the library sets itself. */
public final class AttributeKeys {
	public static final String USER_ID = "userId";

	private AttributeKeys() {
	}
}
