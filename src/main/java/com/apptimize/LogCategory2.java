package com.apptimize;

/** The log tag and the default category of the visitors' log lines. */
public final class LogCategory2 {
	public static final String tag = Apptimize.TAG;
	public static final String defaultCategory = Apptimize.TAG;

	private LogCategory2() {
	}
}
