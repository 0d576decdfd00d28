/*
 * A HashMap from thread id to ThreadState that also keeps the CallTracer it belongs to.
 */
package com.apptimize;

import java.util.HashMap;

/** CallTracer's traced threads by thread id. */
class ThreadStateMap extends HashMap<Long, ThreadState> {

	final CallTracer tracer;

	ThreadStateMap(CallTracer tracer) {
		this.tracer = tracer;
	}
}
