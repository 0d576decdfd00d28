/*
 * Runs after the show call returns and passes the popup itself, not the call's arguments, to each
 * registered listener.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hooked on the popup window's show method: tells WindowHooks' listeners the window was shown. */
class PopupShowHook implements DebugFlags.Hook {

	private final WindowHooks windowHooks;

	PopupShowHook(WindowHooks windowHooks) {
		this.windowHooks = windowHooks;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		for (HookListener listener : windowHooks.hooks) {
			listener.onWindowShown(target);
		}
	}
}
