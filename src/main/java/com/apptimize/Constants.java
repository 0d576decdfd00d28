/*
 * Gives traced objects a trace name: their runtime class name unless a subclass overrides it.
 */
package com.apptimize;

/** A traced object that names itself in traces; mode is a guard field of the obfuscator. */
public class Constants {
	public static int mode;

	public String getTraceName() {
		return getClass().getName();
	}
}
