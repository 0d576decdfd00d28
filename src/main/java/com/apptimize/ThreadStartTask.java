/*
 * Callback run on a fresh thread: it records that thread and its id on the owner, releases the
 * start latch, then enters the owner's loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends Callback {

	final RequestOwner owner;
	final CountDownLatch startedLatch;

	ThreadStartTask(final RequestOwner owner, final CountDownLatch latch) {
		this.owner = owner;
		this.startedLatch = latch;
	}

	@Override
	public void run() {
		owner.thread = Thread.currentThread();
		owner.threadId = owner.thread.getId();
		// The count-down comes after both fields are set, so waiters on the latch can read them.
		startedLatch.countDown();
		owner.startLoop();
	}

}
