/*
 * Narrows ValueConverter to three abstract methods: fromNumber ends the S-to-T chain, and the
 * number and enum classes answer the type queries, so deliver(s) reaches fromNumber(s).
 */
package com.apptimize;

import org.json.JSONException;

/** A converter between numbers and typed values (e.g. enum constants by their ordinals). */
public interface ValueDeliverer<S, T> extends ValueConverter<S, T> {

	T fromNumber(S number) throws JSONException;

	Class<S> getNumberClass();

	Class<T> getEnumClass();

	@Override
	default T toInteger(S value) throws JSONException {
		return fromNumber(value);
	}

	@Override
	default Class<S> getSourceType() {
		return getNumberClass();
	}

	@Override
	default Class<T> getTargetType() {
		return getEnumClass();
	}
}
