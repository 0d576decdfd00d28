/*
 * Matches classes by their name string and finds declared methods up a class chain, so callers can
 * test for types they do not link against.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Reflection helpers for classes that may not be on the app's class path. */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/** Whether the object's class, a superclass or an interface of it has the given name. */
	public static boolean isInstanceOf(Object object, String className) {
		if (object == null || className == null) {
			return false;
		}
		// Walks from the object's runtime class up through its superclasses, checking each class
		// and its interfaces.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			if (hasName(type, className)) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasName(Class<?> type, String className) {
		if (type.getName().equals(className)) {
			return true;
		}
		// The recursion also reaches super-interfaces, so an interface inherited through another
		// interface still matches.
		for (Class<?> face : type.getInterfaces()) {
			if (hasName(face, className)) {
				return true;
			}
		}
		return false;
	}

	/** The method declared by the type or one of its superclasses, made accessible. */
	public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredMethod sees non-public methods but not inherited ones, hence the walk
				// up the superclasses; interfaces are not searched.
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException ignored) {
				// look in the superclass
			}
		}
		// Reached when no class in the chain declares the method with exactly these parameter
		// types.
		throw new NoSuchMethodException(type.getName() + "." + name);
	}
}
