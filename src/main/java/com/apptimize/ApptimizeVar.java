/*
 * A named, typed variable with a required default. Creating it registers it with VariableRegistry,
 * and value() reads the current value from VariableValues by this variable.
 */
package com.apptimize;

/**
 * A variable that the app declares by name with a default value; the server may give it another
 * value (a parameter of the config). Declaring it registers it, so the server is told of it.
 */
public class ApptimizeVar<T> {

	private final String name;
	private final T defaultValue;

	private ApptimizeVar(String name, T defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/** Declares a variable; the default value (not null) also fixes its type. */
	public static <T> ApptimizeVar<T> create(String name, T defaultValue) {
		// A null default is rejected with the name as the message, because the default is what
		// gives the variable its type.
		if (defaultValue == null) {
			throw new IllegalArgumentException(name);
		}
		ApptimizeVar<T> variable = new ApptimizeVar<T>(name, defaultValue);
		VariableRegistry.register(variable);
		return variable;
	}

	public String getName() {
		return name;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	/** The value the server gave it, else its default. */
	@SuppressWarnings("unchecked")
	public T value() {
		// The unchecked cast relies on the stored value having the default's type.
		return (T) VariableValues.getValue(this);
	}
}
