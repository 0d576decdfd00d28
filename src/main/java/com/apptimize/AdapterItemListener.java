/*
 * After an item-click call, looks up the node of the clicked view (the first argument) and, if the
 * view is tracked, fires its start events.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hooked on the adapter views' item click: a click on a tracked item view fires its node's start events. */
class AdapterItemListener implements DebugFlags.Hook {

	private final ViewHooks hooks;

	AdapterItemListener(ViewHooks hooks) {
		this.hooks = hooks;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		// Calls whose first argument is missing or not a View are ignored, as are untracked views,
		// which have no node.
		if (args.length > 0 && args[0] instanceof View) {
			ViewNode node = hooks.factory.getNode((View) args[0]);
			if (node != null) {
				node.fireStartEvents();
			}
		}
	}
}
