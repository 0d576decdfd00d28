/*
 * Ignores the method, arguments and result. After dismiss returns, each listener in
 * windowHooks.hooks is told, with the call's target as the dismissed object.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hooked on the dialog's dismiss method: tells WindowHooks' listeners the window was dismissed. */
class DialogDismissHook implements DebugFlags.Hook {

	private final WindowHooks windowHooks;

	DialogDismissHook(WindowHooks windowHooks) {
		this.windowHooks = windowHooks;
	}

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		for (HookListener listener : windowHooks.hooks) {
			listener.onWindowDismissed(target);
		}
	}
}
