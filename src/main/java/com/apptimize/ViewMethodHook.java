/*
 * Forwards every call on a hooked method to each listener the tracker holds, passing the view and
 * the method. Calls whose target is not a View are dropped before any listener is told.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hooked on a watched view class's methods: tells the tracker's listeners of each call. */
class ViewMethodHook implements DebugFlags.Hook {

	private final ViewTracker tracker;

	ViewMethodHook(ViewTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		if (!(target instanceof View)) {
			return;
		}
		for (ViewTrackerListener listener : tracker.listeners) {
			listener.onMethodCalled((View) target, method);
		}
	}
}
