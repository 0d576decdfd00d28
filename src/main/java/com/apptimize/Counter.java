/*
 * An abstract Callback with a public static int count, which starts at zero.
 */
package com.apptimize;

/** A task that is posted to threads and views; count is one of the obfuscator's guard fields. */
public abstract class Counter extends Callback {

	public static int count;
}
