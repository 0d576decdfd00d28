/*
 * Holds one public static int with no initializer, so it starts at zero.
 */
package com.apptimize;

/** A guard field of the obfuscator: a plain static left at its default. */
public final class ControlState {
	public static int value;

	private ControlState() {
	}
}
