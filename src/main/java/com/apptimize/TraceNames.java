/*
 * Holds one static constant; the private constructor prevents instances.
 */
package com.apptimize;

/** The method name that CallTracer never traces; a hidden string, blank like its siblings in CallTracer. */
final class TraceNames {

	static final String excludedMethod = "";

	private TraceNames() {
	}
}
