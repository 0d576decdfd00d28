/*
 * Holds global switches that other classes read. They are public mutable statics, so changing one
 * affects every reader from then on.
 */
package com.apptimize;

/** The build's feature switches: each feature the library ships is on. */
public final class BuildFlags {

	/** Serialisation checks of stored values (CryptoUtils.checkSerializable). */
	public static boolean IS_BETA = true;
	/** Thread checks of the UI thread dispatcher. */
	public static boolean checksEnabled = true;
	/** The event log (EventLogger). */
	public static boolean eventLogEnabled = true;
	/** Call tracing to the trace files (CallTracer). */
	public static boolean tracingEnabled = true;
	/** Tracing of view property changes. */
	public static boolean tracing = true;
	/** Verbose view descriptions. */
	public static boolean verbose = false;
	/** Keep the config file in the external files directory instead of the app's files. */
	public static boolean useExternalCacheDir = false;
	/** When positive, counts down the package look-ups; the one that reaches zero fails (a test switch). */
	public static int crashCountdown = 0;

	/**
	 * The private constructor keeps the class from being instantiated; it only holds the flags.
	 */
	private BuildFlags() {
	}
}
