/*
 * Reaches a view property by reflection. The getter and setter are looked up by name on the view
 * type on every call, and values are converted between the setter's type and their JSON form.
 * Every reflective failure is rethrown as a ValueException that names the property.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property of views of type V, read and written through its getter and setter, whose value of
 * type T is held in JSON as J (text as a string, numbers and flags as they are).
 *
 * @param <V> the views that have the property
 * @param <T> the type the setter takes
 * @param <J> the JSON form of the value
 */
public class PropertyKey<V extends View, T, J> {

	private final String name;
	private final Class<V> viewType;
	private final String getter;
	private final String setter;
	private final Class<T> valueType;

	public PropertyKey(String name, Class<V> viewType, String getter, String setter, Class<T> valueType) {
		this.name = name;
		this.viewType = viewType;
		this.getter = getter;
		this.setter = setter;
		this.valueType = valueType;
	}

	public String getName() {
		return name;
	}

	public boolean appliesTo(View view) {
		return viewType.isInstance(view);
	}

	/** Whether the method is this property's setter. */
	public boolean isSetter(Method method) {
		// Matches on the name and an exact single parameter type, so an overload such as
		// setText(int) is not mistaken for setText(CharSequence).
		return method.getName().equals(setter) && method.getParameterTypes().length == 1
				&& method.getParameterTypes()[0] == valueType;
	}

	/** The view's current value in its JSON form. */
	public Object getValue(View view) throws ValueException, JSONException {
		Object value = invoke(view, method(getter));
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Number) {
			JSONObject.numberToString((Number) value);
		}
		// A null from the getter becomes JSONObject.NULL so it can be stored in JSON.
		return value == null ? JSONObject.NULL : value;
	}

	/** Sets the view's value from its JSON form. */
	public void setValue(View view, Object value) throws ValueException {
		invoke(view, method(setter, valueType), toValue(value));
	}

	private Object toValue(Object value) throws ValueException {
		// Both Java null and JSON null pass null to the setter.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (valueType == CharSequence.class || valueType == String.class) {
			return value.toString();
		}
		// JSON numbers may arrive as Integer, Long or Double, so each is narrowed to the setter's
		// primitive type. For example, 14.7 given to an int setter becomes 14.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (valueType == float.class) {
				return n.floatValue();
			}
			if (valueType == int.class) {
				return n.intValue();
			}
		}
		if (valueType == boolean.class && value instanceof Boolean) {
			return value;
		}
		// Anything else, such as a string given to a float setter, is rejected with the property
		// name and the value.
		throw new ValueException(name + ": " + value, null);
	}

	private Method method(String methodName, Class<?>... params) throws ValueException {
		try {
			return viewType.getMethod(methodName, params);
		} catch (NoSuchMethodException e) {
			throw new ValueException(name, e);
		}
	}

	private Object invoke(View view, Method method, Object... args) throws ValueException {
		try {
			return method.invoke(view, args);
		} catch (IllegalAccessException e) {
			throw new ValueException(name, e);
		} catch (InvocationTargetException e) {
			// Unwraps the exception the view's own method threw, so the ValueException carries the
			// real cause.
			throw new ValueException(name, e.getCause());
		} catch (IllegalArgumentException e) {
			throw new ValueException(name, e);
		}
	}

	@Override
	public String toString() {
		return viewType.getSimpleName() + '.' + name;
	}
}
