/*
 * Turns each after-call notification into invoke(method, target, args), dropping the result and
 * swapping the first two arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** A listener of a hooked method that is told the method, its target and its arguments. */
abstract class MethodCallHook implements DebugFlags.Hook {

	public abstract void invoke(Method method, Object target, Object[] args);

	@Override
	public void afterCall(Object target, Method method, Object[] args, Object result) {
		invoke(method, target, args);
	}
}
