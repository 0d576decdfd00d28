/*
 * A BoundedQueue of JSON entries whose capacity of 100 is fixed in the constructor.
 */
package com.apptimize;

import org.json.JSONObject;

/** The entries waiting to be posted; at most CAPACITY, the oldest dropped first. */
class EntryStore extends BoundedQueue<JSONObject> {

	static final int CAPACITY = 100;

	EntryStore() {
		super(CAPACITY);
	}
}
