package com.apptimize;

/** A guard field of the obfuscator: a plain static left at its default. */
public final class Constants2 {
	public static int flowGuard;

	private Constants2() {
	}
}
