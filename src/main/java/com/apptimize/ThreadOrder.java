/*
 * Compares threads by name and breaks ties between equal names by thread id.
 */
package com.apptimize;

import java.util.Comparator;

/** Orders threads by name, then by id, so that stacks are listed the same way every time. */
class ThreadOrder implements Comparator<Thread> {

	@Override
	public int compare(Thread a, Thread b) {
		int byName = a.getName().compareTo(b.getName());
		// Long.compare gives the sign without subtracting the two ids.
		return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
	}
}
