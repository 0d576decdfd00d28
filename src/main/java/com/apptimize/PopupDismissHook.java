/*
 * Ignores the call's arguments and result; each listener in WindowHooks.hooks gets the dismissed
 * popup as the target object.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hooked on the popup window's dismiss method: tells WindowHooks' listeners the window was dismissed. */
class PopupDismissHook implements DebugFlags.Hook {

	private final WindowHooks windowHooks;

	PopupDismissHook(WindowHooks windowHooks) {
		this.windowHooks = windowHooks;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		for (HookListener listener : windowHooks.hooks) {
			listener.onWindowDismissed(target);
		}
	}
}
