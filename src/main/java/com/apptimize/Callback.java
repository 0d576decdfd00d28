/*
 * Tasks extend this to be runnable; in traces they describe themselves by class name unless they
 * override getDescription.
 */
package com.apptimize;

/** The base of the library's tasks: a Runnable that can describe itself for tracing. */
public abstract class Callback implements Runnable {

	public static int pending;
	public static int counter;

	@Override
	public abstract void run();

	public String getDescription() {
		return getClass().getName();
	}
}
