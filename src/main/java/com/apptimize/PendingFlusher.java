/*
 * Each flush() hands a new FlushPendingTask to ErrorHandlerRegistry.execute.
 */
package com.apptimize;

/** Moves the facade's queued attribute values on, in one task (FlushPendingTask), guarded. */
final class PendingFlusher {

	void flush() {
		ErrorHandlerRegistry.execute(new FlushPendingTask(this));
	}
}
