/*
 * A mutable record of one open traced call: its event type, name and start time, tied to its
 * tracer.
 */
package com.apptimize;

/** One open frame of a traced thread: what was entered, and when. */
class CallFrame {

	final CallTracer tracer;
	TraceEvent type;
	String name;
	long startTime;

	CallFrame(CallTracer tracer) {
		this.tracer = tracer;
	}
}
