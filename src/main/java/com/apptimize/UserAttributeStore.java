/*
 * Every attribute write goes to the delegate DataStore under a LogCategory namespace.
 * setAttributes and pending custom attributes use CUSTOM, pending internal ones go under USER_ID,
 * and the session start, debug flag and version go under INTERNAL. init publishes this instance as
 * Apptimize.attributeStore before the steps run, so anything the steps trigger already sees it.
 * The pending maps are static on Apptimize and are emptied as they are applied.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The facade's attribute store: attributes by namespace, kept in the data store (its delegate). Its
 * init steps (InitSequenceTask) bring in what was set before it existed (the facade's pending
 * attributes), begin the device's session and set the library's own attributes. An app's setter
 * method may be hooked so that each value it is called with becomes an attribute.
 */
public class UserAttributeStore {

	static final String TAG = UserAttributeStore.class.getSimpleName();
	static final String SESSION_START = "sessionStart";
	static final String DEBUG = "debug";
	static final String VERSION = "version";

	/** One of the obfuscator's guard fields. */
	static int counter;

	final DataStore delegate;

	public UserAttributeStore(DataStore delegate) {
		this.delegate = delegate;
	}

	/** Becomes the facade's attribute store and runs the init steps. */
	public void init() {
		Apptimize.attributeStore = this;
		new InitSequenceTask(this).run();
	}

	void setAttribute(LogCategory namespace, String key, Object value) {
		delegate.setAttribute(namespace, key, value);
	}

	void setAttributes(Map<String, Object> values) {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			delegate.setAttribute(LogCategory.CUSTOM, entry.getKey(), entry.getValue());
		}
	}

	Object getAttribute(String key) {
		return delegate.getAttribute(key);
	}

	/** Hooks the setter: the first argument of each of its calls becomes the attribute's value. */
	public void bindSetter(Method setter, String attribute) {
		// Values recorded by the hook go to the CUSTOM namespace under the given attribute name.
		DebugFlags.register(setter, new AttributeSetterHandler(this, LogCategory.CUSTOM, attribute));
	}

	void initUser() {
		applyPending(Apptimize.pendingInternalAttributes, LogCategory.USER_ID);
	}

	void initDevice() {
		// Keeps an existing device id; only a missing one is replaced with DeviceUtil's.
		if (delegate.getDeviceId() == null) {
			delegate.setDeviceId(DeviceUtil.getDeviceId());
		}
	}

	void initSession() {
		delegate.newSession();
	}

	void initConfig() {
		delegate.reload();
	}

	/** Values the app queued while the store was made. */
	void initEvents() {
		new PendingFlusher().flush();
	}

	void initTimers() {
		// Stamped with wall-clock milliseconds each time this step runs.
		delegate.setAttribute(LogCategory.INTERNAL, SESSION_START, TimeSource.now());
	}

	void initFlags() {
		delegate.setAttribute(LogCategory.INTERNAL, DEBUG, Apptimize.debugEnabled);
	}

	void initCache() {
		// Copies the delegate's own version into the INTERNAL namespace.
		delegate.setAttribute(LogCategory.INTERNAL, VERSION, delegate.getVersion());
	}

	void initSettings() {
		applyPending(Apptimize.pendingAttributes, LogCategory.CUSTOM);
	}

	void initLogging() {
		// Logs the delegate's full attribute set as it stands when this step runs.
		EventLogger.logValue(TAG, delegate.getAttributes());
	}

	private void applyPending(Map<String, Object> pending, LogCategory namespace) {
		Map<String, Object> values;
		// Copies and then clears under the map's own lock, so a value added concurrently lands in
		// this batch or stays for the next; the delegate is written outside the lock.
		synchronized (pending) {
			values = new HashMap<String, Object>(pending);
			pending.clear();
		}
		// For example, pending {a=1, b=2} becomes two setAttribute calls, and the map ends empty.
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			delegate.setAttribute(namespace, entry.getKey(), entry.getValue());
		}
	}
}
