/*
 * A static value table that update replaces wholesale and that is read per variable; the default's
 * class decides both the type name and whether a stored value is accepted.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The variables' values: those the server gave (the data store's parameters), else the defaults. */
final class VariableValues {

	private static final Map<String, Object> values = new HashMap<String, Object>();

	private VariableValues() {
	}

	static synchronized void update(Map<String, ?> parameters) {
		// Clear and putAll run under one lock, so readers never see a mix of old and new values.
		values.clear();
		values.putAll(parameters);
	}

	/** The name of the variable's type, from its default value's class: string, integer, double, boolean... */
	static String getType(ApptimizeVar<?> variable) {
		// For example, a default of Integer 5 gives "integer".
		return variable.getDefaultValue().getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
	}

	/** The server's value when it has the variable's type, else the default. */
	static synchronized Object getValue(ApptimizeVar<?> variable) {
		Object value = values.get(variable.getName());
		// A missing value (null) or a value of another class falls back to the default.
		return variable.getDefaultValue().getClass().isInstance(value) ? value : variable.getDefaultValue();
	}
}
