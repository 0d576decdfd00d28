/*
 * Holds one public static int; the private constructor keeps the class from being instantiated.
 */
package com.apptimize;

/** A guard field of the obfuscator: a plain static left at its default. */
public final class FlowGuard {
	public static int flowGuard;

	private FlowGuard() {
	}
}
