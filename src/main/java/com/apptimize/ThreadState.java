/*
 * A per-thread record for CallTracer.
 */
package com.apptimize;

/** A traced thread: its name and id, its open frames, and how deep it is. */
class ThreadState {

	final CallTracer tracer;
	final long threadId;
	final String threadName;
	/**
	 * Fixed capacity of CallTracer.maxStackSize frames, allocated once when the state is created.
	 */
	final CallFrame[] frames = new CallFrame[CallTracer.maxStackSize];
	int depth;
	int skipDepth;

	ThreadState(CallTracer tracer, long threadId, String threadName) {
		this.tracer = tracer;
		this.threadId = threadId;
		this.threadName = threadName;
	}
}
