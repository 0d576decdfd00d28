/*
 * A static, synchronized registry: register appends a variable under its name and creates the list
 * on first use, and getAll returns a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The variables the app has declared, by name (one name may be declared with several types). */
final class VariableRegistry {

	private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

	private VariableRegistry() {
	}

	static synchronized void register(ApptimizeVar<?> variable) {
		List<ApptimizeVar> named = variables.get(variable.getName());
		if (named == null) {
			named = new ArrayList<ApptimizeVar>();
			variables.put(variable.getName(), named);
		}
		// There is no duplicate check, so registering the same variable twice lists it twice.
		named.add(variable);
	}

	static synchronized Map<String, List<ApptimizeVar>> getAll() {
		Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
		for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
			// Each list is copied too, so callers can iterate without holding the lock.
			copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
		}
		return copy;
	}
}
