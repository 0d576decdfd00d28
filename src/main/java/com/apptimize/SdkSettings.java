/*
 * Carries one UI-thread dispatcher fixed at construction, plus a public static boolean that
 * defaults to false.
 */
package com.apptimize;

/**
 * The settings the core hands to its transport and the view hooks read: the UI-thread dispatcher
 * the library runs its view work on. breakLoops is one of the obfuscator's guard fields.
 */
public class SdkSettings {

	public static boolean breakLoops;

	private final UiThreadDispatcher dispatcher;

	public SdkSettings(UiThreadDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public UiThreadDispatcher getDispatcher() {
		return dispatcher;
	}
}
