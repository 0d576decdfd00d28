/*
 * Static entry point and shared state of the library. setup stores the app key, builds the manager
 * synchronously through CreateManagerTask and starts it. Other static fields hold the parts that
 * other classes read: the core, the config caches and the attribute store. Attribute writes are
 * queued and flushed through PendingFlusher, and reads fall back to the pending map until the
 * attribute store exists.
 */
package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The library's facade: the static members that its parts read. */
public class Apptimize {

	public static final String TAG = "";
	public static String logTag = TAG;
	public static boolean shortCircuit;
	public static boolean debugEnabled;

	/** The manager that holds the library's parts, once setup made it. */
	static volatile ApptimizeManager manager;

	/** The app's key, that the protocol carries to the server; setup takes it from the app. */
	static volatile String appKey;

	/** The app's start: creates the library's parts for the app's context and key, keeps them and starts them. */
	public static void setup(Context context, String appKey) {
		// Must come before the manager is built, because the manager's constructor reads this key
		// to create its message dispatcher.
		Apptimize.appKey = appKey;
		AtomicReference<ApptimizeManager> reference = new AtomicReference<ApptimizeManager>();
		// The task runs on the calling thread and leaves the created manager in the reference, so
		// it can be read right after.
		new CreateManagerTask(context.getApplicationContext(), context, reference).run();
		manager = reference.get();
		// The manager is published before start, so parts started here already find it in the
		// field.
		manager.start();
	}

	/** Set once the library is told to stop working in this process (the service shut it down). */
	static volatile boolean disabled;

	/** Writes one line to the library's log and to the event log. */
	public static void logMessage(String message) {
		Logger.info(logTag, message);
		EventLogger.logMessage(message);
	}

	/** Called once this device is let into verbose logging: the event log starts taking entries. */
	static void onLoggingEnabled() {
		EventLogger.enable();
	}

	/** Stops the library in this process: the core reports itself not enabled from now on. */
	public static void disable() {
		disabled = true;
	}

	/** The attribute store once the library made it; before, values wait in the pending maps. */
	static volatile UserAttributeStore attributeStore;
	/** The app's attribute values (and the library's own, such as the user id) that wait for the store. */
	static final Map<String, Object> pendingAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
	static final Map<String, Object> pendingInternalAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
	/** The values the app set that are not flushed yet (FlushPendingTask). */
	static final Map<String, Object> queuedAttributes = new HashMap<String, Object>();
	/** The config cache that logs and skips the calls of a process the library does not run in. */
	static volatile ConfigCache callFilter;
	static volatile ConfigCache logger;
	static volatile SdkCore core;

	/** The attribute's value now: the store's, else the one waiting for it. */
	static Object getAttribute(String key) {
		UserAttributeStore store = attributeStore;
		// Before the store exists, only values waiting in the pending map are visible; a key set
		// neither way reads as null.
		return store != null ? store.getAttribute(key) : pendingAttributes.get(key);
	}

	public static void setUserId(String userId) {
		new SetUserIdTask(userId).run();
	}

	/** Sets one of the app's attributes; a value equal to the current one changes nothing. */
	public static void setUserAttribute(String key, Object value) {
		// A plain HashMap, so every access goes through this lock. The flush that follows then
		// drains whatever has been queued up to that point.
		synchronized (queuedAttributes) {
			queuedAttributes.put(key, value);
		}
		new PendingFlusher().flush();
	}

	/** Tells the core that the user has seen the variant. */
	public static void trackVariant(long variantId) {
		// The variant is tracked through a task given to the error-handler registry rather than on
		// the caller's stack.
		ErrorHandlerRegistry.execute(new VariantTrackTask(new VariantTracker(variantId)));
	}
}
