/*
 * Keeps at most capacity items in arrival order, with every method synchronized on the queue.
 * drain copies and clears in one locked step, so an item added concurrently is neither lost nor
 * taken twice.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** A queue that keeps at most its capacity of the newest items: adding to a full queue drops the oldest. */
class BoundedQueue<T> {

	private final int capacity;
	private final ArrayDeque<T> items = new ArrayDeque<T>();

	BoundedQueue(int capacity) {
		this.capacity = capacity;
	}

	synchronized void add(T item) {
		if (items.size() == capacity) {
			items.removeFirst();
		}
		items.addLast(item);
	}

	/** Takes every item, oldest first, and leaves the queue empty. */
	synchronized List<T> drain() {
		List<T> drained = new ArrayList<T>(items);
		items.clear();
		return drained;
	}

	synchronized int size() {
		return items.size();
	}
}
