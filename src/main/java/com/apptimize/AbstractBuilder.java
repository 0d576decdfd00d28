/*
 * Base of the builders that make one uploader entry from shared BuilderOptions, with self()
 * allowing typed chained calls.
 */
package com.apptimize;

/** Builds one entry for the uploader from its options; T is the builder's own type, R the entry it builds. */
public abstract class AbstractBuilder<T, R extends JsonResult> {

	final BuilderOptions options;

	public AbstractBuilder(BuilderOptions options) {
		this.options = options;
	}

	/** This builder, as its own type, for chained calls. */
	protected abstract T self();

	public abstract R build();
}
