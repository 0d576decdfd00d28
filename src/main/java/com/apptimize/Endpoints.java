/*
 * A process-wide volatile setting, so a write is seen by all threads.
 */
package com.apptimize;

/**
 * The server's default URL prefix. It is a setting: the library's caller (or a test, pointing it at
 * the local stand-in server) sets it; nothing names a fixed address.
 */
public final class Endpoints {

	private static volatile String defaultPrefix = "";

	private Endpoints() {
	}

	public static String getDefault() {
		return defaultPrefix;
	}

	public static void setDefault(String urlPrefix) {
		// A null prefix resets the field to its initial value, so getDefault never returns null.
		defaultPrefix = urlPrefix == null ? "" : urlPrefix;
	}
}
