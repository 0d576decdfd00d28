/*
 * Runs as a loop until cancel(). The volatile count is the state shared with the main thread, read
 * here and exposed through the static accessors, so each side sees the other's writes.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * The ANR watchdog thread: it posts a CounterIncrementTask to the main looper and sleeps for the
 * timeout; when the count has not moved by then, the main thread did not answer, and the stacks of
 * the main thread and the watchdog are captured and logged, once per hang.
 */
class RateLimiter extends Thread {

	final AnrDetector detector;
	private final int timeoutMillis;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;
	private volatile int count;

	RateLimiter(AnrDetector detector, int timeoutMillis) {
		this.detector = detector;
		this.timeoutMillis = timeoutMillis;
		// As a daemon, the watchdog never keeps the process alive.
		setDaemon(true);
	}

	static int getCount(RateLimiter limiter) {
		return limiter.count;
	}

	static void setCount(RateLimiter limiter, int count) {
		limiter.count = count;
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		boolean reported = false;
		while (!cancelled) {
			final int before = count;
			mainHandler.post(new CounterIncrementTask(this));
			try {
				sleep(timeoutMillis);
			} catch (InterruptedException e) {
				// An interrupt skips this cycle's check and starts a new cycle, so only cancel()
				// ends the loop.
				continue;
			}
			if (cancelled) {
				break;
			}
			if (count != before) {
				// Any progress re-arms reporting, so a later hang is logged again.
				reported = false;
			} else if (!reported) {
				// Set before capturing, so a hang that lasts many timeouts is logged once rather
				// than every cycle.
				reported = true;
				StackSnapshot stacks = AnrDetector.captureStacks(
						Collections.singleton(Looper.getMainLooper().getThread().getId()));
				Logger.error(AnrDetector.tag, "main thread did not answer in " + timeoutMillis + " ms; "
						+ stacks.includedCount + " stacks:\n" + stacks.included);
				Logger.debug(AnrDetector.tag, stacks.excludedCount + " other stacks:\n" + stacks.excluded);
			}
		}
	}
}
