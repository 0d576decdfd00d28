/*
 * Formats one trace line as the property, an arrow, then the method's declaring class and name,
 * and hands it to CallTracer.logMessage.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Writes the change of a tracked view property by the app to the call trace. */
final class Tracer {

	private Tracer() {
	}

	static void trace(PropertyKey property, Method method) {
		CallTracer.logMessage(property + " <- " + method.getDeclaringClass().getName() + '.' + method.getName());
	}
}
