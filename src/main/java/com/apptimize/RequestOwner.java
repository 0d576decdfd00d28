/*
 * Feeds one worker thread from an unbounded queue, so posted tasks run one at a time in the order
 * they were posted. A Runnable is queued as given, while a Counter is wrapped so that it checks
 * its PendingCallback flag when it reaches the head of the queue.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The library's request thread: a loop that runs its network tasks (config syncs, uploads) one after
 * another. start() starts the thread (ThreadStartTask) and returns once it runs; a task posted as a
 * Counter can be cancelled until it runs (PendingCallback).
 */
class RequestOwner {

	static final String TAG = RequestOwner.class.getSimpleName();

	final LifecycleHost env;
	final Recorder recorder = new Recorder();
	volatile Thread thread;
	volatile long threadId;
	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

	RequestOwner(LifecycleHost env) {
		this.env = env;
	}

	synchronized void start() {
		// Returns at once when a thread is already recorded; being synchronized, concurrent
		// callers wait their turn.
		if (thread != null) {
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		Thread starting = new Thread(new ThreadStartTask(this, latch), TAG);
		starting.setDaemon(true);
		starting.start();
		try {
			// The wait holds this object's monitor, so another start call blocks until this one
			// returns.
			latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; start then returns without waiting any
			// longer.
			Thread.currentThread().interrupt();
		}
	}

	/** The loop of the request thread: runs the tasks in order. */
	void startLoop() {
		while (true) {
			try {
				// take blocks while the queue is empty, and each task is handed to Dispatcher.run
				// with the tag.
				Dispatcher.run(TAG, queue.take());
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop, and any tasks still queued are not
				// run.
				return;
			}
		}
	}

	void post(Runnable task) {
		queue.add(task);
	}

	PendingCallback post(Counter task) {
		final PendingCallback pending = new PendingCallback(this, task);
		// The wrapper reads the flag only when it is dequeued, so a cancel that comes after that
		// point does not stop the task.
		queue.add(new Runnable() {
			@Override
			public void run() {
				boolean cancelled;
				// Reading and writing cancelled under the PendingCallback's lock makes a cancel
				// from another thread visible here.
				synchronized (pending) {
					cancelled = pending.cancelled;
				}
				if (!cancelled) {
					pending.callback.run();
				}
			}
		});
		return pending;
	}

	void cancel(PendingCallback pending) {
		synchronized (pending) {
			pending.cancelled = true;
		}
	}
}
