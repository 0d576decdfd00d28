/*
 * After the hooked call, maps the returned object to its int argument and notifies every tracker
 * listener about the group argument.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Hooked on an adapter's (ViewGroup, int) method that makes a child for a group: keeps the int as
 * the id of the object it made, and tells the tracker's listeners that the group's children changed.
 */
class ViewGroupMethodHook implements DebugFlags.Hook {

	private final ViewTracker tracker;

	ViewGroupMethodHook(ViewTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		// Skipped when the call returned null or its second argument is not an Integer.
		if (result != null && args.length > 1 && args[1] instanceof Integer) {
			// Locks the tracker only while writing viewIds; listeners are notified outside that
			// lock.
			synchronized (tracker) {
				tracker.viewIds.put(result, (Integer) args[1]);
			}
		}
		if (args.length > 0 && args[0] instanceof ViewGroup) {
			for (ViewTrackerListener listener : tracker.listeners) {
				listener.onChildrenChanged((ViewGroup) args[0]);
			}
		}
	}
}
