/*
 * A TimerTask that flushes EventLogger only when lastFlushTime is 0, then stamps it with
 * TimeSource.now, so later ticks skip until a write resets it.
 */
package com.apptimize;

import java.util.TimerTask;

/**
 * The event log's flush timer: when entries were written since the last flush (writing one resets
 * the flush time to 0), it flushes the log file and notes the time.
 */
class FlushTask extends TimerTask {

	@Override
	public void run() {
		if (EventLogger.lastFlushTime == 0) {
			EventLogger.flush();
			EventLogger.lastFlushTime = TimeSource.now();
		}
	}
}
