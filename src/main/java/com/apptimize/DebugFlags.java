/*
 * Keeps a registry of hooks per reflected Method, guarded by the class lock. call invokes a method
 * reflectively and then tells each registered hook the target, arguments and result. Registration
 * refuses a second hook of the same class. Listener lists are always handed out as copies, so a
 * hook may register others while it is being told. The class also holds two flags, a counter of
 * open windows, a GC retry helper and an SDK check.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for runtime method hooking. On a device the library patches the runtime so that calls
 * of chosen framework methods (view clicks, Dialog and PopupWindow show/dismiss, adapter methods)
 * reach its listeners; no JVM here can patch methods. This stand-in keeps the registrations per
 * method, and call(...) hands a call of a hooked method to its listeners once the method has run,
 * as the patched runtime would. active, patched, retryWithGc and isPostPie are ordinary members.
 */
final class DebugFlags {

	/** A listener of a hooked method, told of each call after the method returned. */
	interface Hook {
		void afterCall(Object target, Method method, Object[] args, Object result);
	}

	/** Whether the library's debug logging is active. */
	static boolean active;
	/** Whether the debug log setup has been patched in. */
	static boolean patched;

	/**
	 * Keyed by Method equality, which includes the declaring class, so the same name and
	 * parameters declared in two classes are two keys.
	 */
	private static final Map<Method, List<Hook>> hooks = new HashMap<Method, List<Hook>>();
	/** How many hooking windows (isHookReady ... shutdownHooks) are open. */
	private static int openWindows;

	private DebugFlags() {
	}

	/** Opens a hooking window; the runtime stand-in is always ready. */
	static synchronized boolean isHookReady() {
		openWindows++;
		return true;
	}

	/** Closes the hooking window that isHookReady opened. */
	static synchronized void shutdownHooks() {
		// The counter never goes below zero, so an unmatched shutdown is ignored.
		if (openWindows > 0) {
			openWindows--;
		}
	}

	static synchronized void register(Method method, Hook hook) {
		List<Hook> list = hooks.get(method);
		if (list == null) {
			list = new ArrayList<Hook>();
			hooks.put(method, list);
		}
		list.add(hook);
	}

	/** Registers the hook unless one of its class already listens to the method. */
	static synchronized boolean addListenerIfMissing(Method method, Hook hook) {
		for (Hook h : getListeners(method)) {
			// The class is compared, not the instance, so a second hook of the same class is
			// refused even if it holds different state.
			if (h.getClass() == hook.getClass()) {
				return false;
			}
		}
		register(method, hook);
		return true;
	}

	static boolean registerListenerIfMissing(Method method, Hook hook) {
		return addListenerIfMissing(method, hook);
	}

	/** Hooks every method of that name that the class declares or inherits; returns how many. */
	static synchronized int addListenerToMethods(Class<?> type, String name, Hook hook) {
		int count = 0;
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			// Declared methods are taken from each class up the chain, private ones included. An
			// override and the method it overrides each get the hook, and both count.
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && addListenerIfMissing(m, hook)) {
					count++;
				}
			}
		}
		return count;
	}

	static synchronized List<Hook> getListeners(Method method) {
		List<Hook> list = hooks.get(method);
		// Returns a copy, so callers can iterate while hooks are being added.
		return list == null ? new ArrayList<Hook>() : new ArrayList<Hook>(list);
	}

	/** Runs a call of the method as a patched runtime would: the method, then its listeners. */
	static Object call(Method method, Object target, Object... args) throws Throwable {
		Object result;
		try {
			// setAccessible lets non-public methods be called. If the method itself throws, its
			// exception is unwrapped and rethrown, and no listener is told.
			method.setAccessible(true);
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		// Listeners run outside the class lock, on the caller's thread, in registration order.
		for (Hook hook : getListeners(method)) {
			hook.afterCall(target, method, args, result);
		}
		return result;
	}

	/** Asks the VM to collect and finalize unreachable objects before a retry. */
	static void retryWithGc() {
		System.gc();
		System.runFinalization();
	}

	static boolean isPostPie() {
		// True from API 29 on, since P is 28.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}
}
