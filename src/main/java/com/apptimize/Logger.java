/*
 * Static wrappers that map the library's level names onto android.util.Log. verbose and trace go
 * to Log.v and debug to Log.d; info, log and notice go to Log.i, and warn and warning to Log.w.
 * error, logError, exception, logException and failure go to Log.e, and severe and fatal to
 * Log.wtf. Calls with a Throwable pass it on, so its stack trace is printed too.
 */
package com.apptimize;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The library's logging over android.util.Log. */
public class Logger {

	public static boolean flowGuard;

	public static void verbose(String tag, String msg) { Log.v(tag, msg); }
	public static void verbose(String tag, String msg, Throwable t) { Log.v(tag, msg, t); }
	public static void trace(String tag, String msg) { Log.v(tag, msg); }
	public static void trace(String tag, String msg, Throwable t) { Log.v(tag, msg, t); }
	public static void debug(String tag, String msg) { Log.d(tag, msg); }
	public static void debug(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
	public static void info(String tag, String msg) { Log.i(tag, msg); }
	public static void info(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
	public static void log(String tag, String msg) { Log.i(tag, msg); }
	public static void notice(String tag, String msg) { Log.i(tag, msg); }
	public static void notice(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
	public static void warn(String tag, String msg) { Log.w(tag, msg); }
	public static void warn(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
	public static void warning(String tag, String msg) { warn(tag, msg); }
	public static void error(String tag, String msg) { Log.e(tag, msg); }
	public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
	public static void logError(String tag, String msg) { error(tag, msg); }
	public static void exception(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
	public static void logException(String tag, String msg, Throwable t) { exception(tag, msg, t); }
	public static void failure(String tag, String msg, Throwable t) { exception(tag, msg, t); }
	/**
	 * Log.wtf reports a condition that should never happen; depending on system settings it can
	 * end the process.
	 */
	public static void severe(String tag, String msg) { Log.wtf(tag, msg); }
	public static void severe(String tag, String msg, Throwable t) { Log.wtf(tag, msg, t); }
	public static void fatal(String tag, String msg, Throwable t) { severe(tag, msg, t); }

	/**
	 * Prints the full trace, causes included, into a string, for a log call that takes only a
	 * message, as ListenerWrapper does.
	 */
	public static String stackTraceString(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
