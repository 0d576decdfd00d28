/*
 * Three public static flags, left at their default false; the private constructor prevents
 * instances.
 */
package com.apptimize;

/** Guard fields of the obfuscator: plain statics left at their defaults. */
public final class ApptimizeFlags {
	public static boolean debugMode;
	public static boolean active;
	public static boolean stopEarly;

	private ApptimizeFlags() {
	}
}
