/*
 * All mutable state is guarded by the instance monitor: every getter and setter except getVersion
 * is synchronized. Each collection getter builds a new map or set, so callers never hold the
 * store's own collections. Setting attributes, parameters or ids notifies nobody. Only apply and
 * reload call the listeners, and they do it outside the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the library knows of its user and config: the device and session ids, the attributes by
 * namespace (the user id among them), the app's version, the experiments the server applied (their
 * labels are the user's groups), the config's parameters and the experiment state. Its listeners
 * hear each reload and applied experiment.
 */
public class DataStore {

	/**
	 * Copy-on-write, so reload can iterate while another thread adds a listener, without taking
	 * the store's lock.
	 */
	private final List<DataStoreCallback> listeners = new CopyOnWriteArrayList<DataStoreCallback>();
	/**
	 * An EnumMap iterates in LogCategory declaration order, which decides which namespace wins
	 * when getAttributes merges them.
	 */
	private final Map<LogCategory, Map<String, Object>> attributes = new EnumMap<LogCategory, Map<String, Object>>(LogCategory.class);
	private final List<Experiment> experiments = new ArrayList<Experiment>();
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	private final String version;
	private String deviceId;
	private String sessionId;
	private ExperimentState experimentState;

	public DataStore(String version) {
		this.version = version;
	}

	void addListener(DataStoreCallback listener) {
		listeners.add(listener);
	}

	/** Tells the listeners to read the store again. */
	void reload() {
		for (DataStoreCallback listener : listeners) {
			listener.onChanged();
		}
	}

	void apply(Experiment experiment) {
		synchronized (this) {
			experiments.add(experiment);
		}
		// Listeners run after the lock is released, so a slow listener doesn't block other threads
		// reading or writing the store.
		reload();
	}

	/** Sets an attribute in its namespace; a null value removes it. */
	synchronized void setAttribute(LogCategory namespace, String key, Object value) {
		// A namespace's map is created on its first write and stays even after its last key is
		// removed.
		Map<String, Object> values = attributes.get(namespace);
		if (values == null) {
			values = new HashMap<String, Object>();
			attributes.put(namespace, values);
		}
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	synchronized Object getAttribute(String key) {
		return getAttributes().get(key);
	}

	/** All the attributes, of every namespace, in one map. */
	synchronized Map<String, Object> getAttributes() {
		Map<String, Object> all = new HashMap<String, Object>();
		for (Map<String, Object> values : attributes.values()) {
			// A key set in two namespaces ends with the value from the later namespace in
			// LogCategory order, because putAll overwrites.
			all.putAll(values);
		}
		return all;
	}

	synchronized String getUserId() {
		Map<String, Object> values = attributes.get(LogCategory.USER_ID);
		// Only the USER_ID namespace is consulted, so a user id key in another namespace is
		// ignored. Any value type is accepted and turned into text.
		Object userId = values == null ? null : values.get(AttributeKeys.USER_ID);
		return userId == null ? null : userId.toString();
	}

	synchronized String getDeviceId() {
		return deviceId;
	}

	synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	synchronized String getSessionId() {
		return sessionId;
	}

	/** Begins a new session, with a new id. */
	synchronized void newSession() {
		sessionId = UUID.randomUUID().toString();
	}

	synchronized Set<String> getGroups() {
		// A linked set keeps labels in order of first appearance and collapses repeats: labels [a,
		// b] then [b, c] give [a, b, c].
		Set<String> groups = new LinkedHashSet<String>();
		for (Experiment experiment : experiments) {
			groups.addAll(experiment.getLabels());
		}
		return groups;
	}

	String getVersion() {
		return version;
	}

	/** Keeps the config's parameters; they are the values of the app's variables. */
	synchronized void setParameters(Map<String, ?> values) {
		// Replaces rather than merges, so a key absent from the new values is gone. values must
		// not be null. VariableValues is updated while the store's lock is held.
		parameters.clear();
		parameters.putAll(values);
		VariableValues.update(values);
	}

	synchronized Map<String, ?> getParameters(ParameterScope scope) {
		// Keeps the config's key order; the scope decides for each key whether it is included.
		Map<String, Object> selected = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			if (scope.includes(entry.getKey())) {
				selected.put(entry.getKey(), entry.getValue());
			}
		}
		return selected;
	}

	synchronized ExperimentState getExperimentState() {
		return experimentState;
	}

	synchronized void setExperimentState(ExperimentState experimentState) {
		this.experimentState = experimentState;
	}

	UserInfo getUserInfo() {
		// Each getter takes the lock on its own, so the three values are read in three separate
		// steps.
		return new UserInfo(getUserId(), getDeviceId(), getAttributes());
	}
}
