/*
 * Every default forms a chain that ends in a method throwing UnsupportedOperationException. An
 * implementer overrides the chain's end, or any link, and the rest follow. For example, overriding
 * only toInteger makes toWrapper and deliver work, and getType goes through nativeClass to
 * getSourceType.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts values between a stored form S and a typed form T. The converters name the same four
 * operations in their own words; each name defaults to the other, so one converter serves all callers.
 */
public interface ValueConverter<S, T> {

	/** T to S. */
	default S toNumber(T value) {
		// Thrown with the implementing class's name, so the message shows which converter lacks
		// the operation.
		throw new UnsupportedOperationException(getClass().getName());
	}

	default S toNative(T value) {
		return toNumber(value);
	}

	/** S to T. */
	default T toInteger(S value) throws JSONException {
		throw new UnsupportedOperationException(getClass().getName());
	}

	default T toWrapper(S value) throws JSONException {
		return toInteger(value);
	}

	/** The stored type S. */
	default Class<S> getSourceType() {
		throw new UnsupportedOperationException(getClass().getName());
	}

	default Class<S> nativeClass() {
		return getSourceType();
	}

	default Class<S> getType() {
		return nativeClass();
	}

	/** The typed form T. */
	default Class<T> getTargetType() {
		throw new UnsupportedOperationException(getClass().getName());
	}

	default Class<T> wrapperClass() {
		return getTargetType();
	}

	/** Hands a stored value on in its typed form. */
	default T deliver(S value) throws JSONException {
		return toWrapper(value);
	}
}
