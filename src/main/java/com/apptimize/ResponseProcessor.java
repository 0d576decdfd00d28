/*
 * Hands every value it receives to a UriParser and returns the value unchanged. Instances differ
 * only in the type they report: String for the key's processor and Object for the converter of a
 * declared type.
 */
package com.apptimize;

/**
 * Delivers the value of an image rule to the URI parser. The processor of a key takes string values;
 * the converter for a rule's declared type takes any value and walks the JSON inside it.
 */
class ResponseProcessor implements ValueConverter<Object, Object> {

	private final UriParser parser;
	private final Class<Object> type;

	@SuppressWarnings("unchecked")
	private ResponseProcessor(UriParser parser, Class<?> type) {
		this.parser = parser;
		// The cast from Class<?> is unchecked; it only fixes the static type that getType returns.
		this.type = (Class<Object>) type;
	}

	static ResponseProcessor create(UriParser parser) {
		return new ResponseProcessor(parser, String.class);
	}

	/** The converter for a rule whose value is no string: null when the rule declares no type. */
	ValueConverter<Object, Object> getConverter(String declaredType) {
		return declaredType == null ? null : new ResponseProcessor(parser, Object.class);
	}

	@Override
	public Class<Object> getType() {
		return type;
	}

	@Override
	public Object deliver(Object value) {
		// Collecting is a side effect; the same reference is returned, so the conversion itself is
		// an identity.
		parser.collect(value);
		return value;
	}
}
