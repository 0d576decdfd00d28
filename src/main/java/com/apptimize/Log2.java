package com.apptimize;

/** The second name of the library's logging; the calls are Logger's. */
public class Log2 extends Logger {

	public static void i(String tag, String msg) { info(tag, msg); }
	public static void critical(String tag, String msg) { severe(tag, msg); }
	public static void critical(String tag, String msg, Throwable t) { severe(tag, msg, t); }
	public static void logTagged(String tag, String msg) { info(tag, msg); }

	public static void logCategory(String category, String msg) { warn(category, msg); }
}
