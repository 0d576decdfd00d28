/*
 * After a hooked call on a View, looks up that view's node through the hooks' factory and fires
 * its start events; targets that are not views, and views without a node, are ignored.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/** Hooked on the views' click methods: a click on a tracked view fires its node's start events. */
class ViewClickListener implements DebugFlags.Hook {

	private final ViewHooks hooks;

	ViewClickListener(ViewHooks hooks) {
		this.hooks = hooks;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		if (target instanceof View) {
			ViewNode node = hooks.factory.getNode((View) target);
			if (node != null) {
				node.fireStartEvents();
			}
		}
	}
}
