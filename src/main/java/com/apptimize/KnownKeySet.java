/*
 * A HashSet filled at construction from a fixed array of keys; duplicate entries in the array
 * collapse to one.
 */
package com.apptimize;

import java.util.HashSet;

/** The rule keys whose values name images. The keys are hidden strings, blank in this copy. */
class KnownKeySet extends HashSet<String> {

	private static final String[] keys = {""};

	KnownKeySet() {
		for (String key : keys) {
			add(key);
		}
	}
}
